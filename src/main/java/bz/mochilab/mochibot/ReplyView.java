/*
 * Turns a reply string into Android views and appends them to a parent layout. add gets blocks
 * from ReplyBlocks.parse and handles each by its kind. A table becomes rows of cells inside a
 * horizontal scroller. A code block becomes a monospace view that scrolls sideways, followed by a
 * copy button. Any other block becomes a selectable text view with clickable web links. inline
 * styles the text of non-code blocks and table cells by turning **bold** and `code` markers into
 * spans.
 */
package bz.mochilab.mochibot;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.util.Linkify;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReplyView {
    static void add(MainActivity app, LinearLayout parent, String content) {
        for (ReplyBlocks.Block currentBlock : ReplyBlocks.parse(content)) {
            // Table blocks end with continue, so the single-TextView path below never runs for
            // them.
            if (currentBlock.kind.equals("table")) {
                HorizontalScrollView horizontalScrollView = new HorizontalScrollView(app);
                TableLayout tableLayout = new TableLayout(app);
                // Each line of the block text is one table row, and row index 0 is treated as the
                // header.
                String[] rowStrings = currentBlock.text.split("\n");
                for (int rowIndex = 0; rowIndex < rowStrings.length; rowIndex++) {
                    TableRow tableRow = new TableRow(app);
                    String[] cellsInRow = ReplyBlocks.cells(rowStrings[rowIndex]);
                    // A row that splits into more than 24 cells is not laid out as columns; the
                    // whole raw line goes into one plain label, so 25 cells give one label.
                    if (cellsInRow.length > 24) {
                        tableRow.addView(app.label(rowStrings[rowIndex], 15, MainActivity.TEXT));
                    } else {
                        for (String cellContent : cellsInRow) {
                            TextView cellTextView = app.label("", 15, MainActivity.TEXT);
                            cellTextView.setText(inline(cellContent.trim()));
                            cellTextView.setTextIsSelectable(true);
                            cellTextView.setPadding(
                                    app.dp(10),
                                    app.dp(8),
                                    app.dp(10),
                                    app.dp(8)
                            );
                            // Only row 0 is bold, but the even/odd background alternation includes
                            // it, so the header gets the same colour as rows 2, 4 and so on.
                            if (rowIndex == 0) cellTextView.setTypeface(null, Typeface.BOLD);
                            cellTextView.setBackgroundColor(rowIndex % 2 == 0 ? 0xffedf5ff : 0xfff8fafc);
                            tableRow.addView(cellTextView);
                        }
                    }
                    tableLayout.addView(tableRow);
                }
                horizontalScrollView.addView(tableLayout);
                parent.addView(horizontalScrollView);
                continue;
            }
            // Headings use size 19 and all other non-table blocks use 16.
            TextView textView = app.label(
                    "",
                    currentBlock.kind.equals("heading") ? 19 : 16,
                    MainActivity.TEXT
            );
            // Code text is set raw, so ** and backticks inside code stay literal instead of being
            // styled by inline.
            textView.setText(currentBlock.kind.equals("code")
                    ? currentBlock.text
                    : inline(currentBlock.text));
            textView.setTextIsSelectable(true);
            // For code blocks this vertical-only padding is replaced by the even padding set
            // below.
            textView.setPadding(0, app.dp(5), 0, app.dp(5));
            if (currentBlock.kind.equals("heading")) textView.setTypeface(null, Typeface.BOLD);
            if (currentBlock.kind.equals("code")) {
                textView.setTypeface(Typeface.MONOSPACE);
                textView.setBackgroundColor(0xfff0f3f8);
                textView.setPadding(app.dp(10), app.dp(10), app.dp(10), app.dp(10));
                HorizontalScrollView codeScrollView = new HorizontalScrollView(app);
                codeScrollView.addView(textView);
                parent.addView(codeScrollView);
                // The button copies the block's raw text, not the view's contents; AppUpdates.text
                // picks between the two language variants of each label.
                parent.addView(app.button(AppUpdates.text("复制代码", "Copy code"), () -> {
                    ((ClipboardManager) app.getSystemService(app.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("code", currentBlock.text));
                    app.toast(AppUpdates.text("代码已复制", "Code copied"));
                }));
            } else {
                // Code blocks skip this. Linkify only marks the URLs, and the LinkMovementMethod
                // on the next line is what makes taps on them open.
                Linkify.addLinks(textView, Linkify.WEB_URLS);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setLinkTextColor(0xff0068ce);
                parent.addView(textView);
            }
        }
    }

    /**
     * Copies the text between regex matches unchanged and, for each match, appends only the inner
     * text with a bold or monospace span. For example "a **b** `c`" becomes "a b c" with b bold
     * and c monospace. A marker pair cannot cross a newline or contain its own marker character,
     * so unmatched markers stay literal.
     */
    static CharSequence inline(String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        Matcher matcher = Pattern.compile("\\*\\*([^*\\n]+)\\*\\*|`([^`\\n]+)`").matcher(text);
        int position = 0;
        while (matcher.find()) {
            spannableStringBuilder.append(text.substring(position, matcher.start()));
            // The start is taken after the preceding plain text is appended, so the span covers
            // only the marker's inner text.
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            spannableStringBuilder.setSpan(
                    matcher.group(1) != null
                            ? new StyleSpan(Typeface.BOLD)
                            : new TypefaceSpan("monospace"),
                    start,
                    spannableStringBuilder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            position = matcher.end();
        }
        // Appends the tail after the last match; with no matches this is the whole input,
        // unstyled.
        spannableStringBuilder.append(text.substring(position));
        return spannableStringBuilder;
    }
}
