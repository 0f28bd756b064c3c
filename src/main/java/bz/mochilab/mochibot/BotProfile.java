/*
 * Keeps a per-bot display name and avatar, stored under a key hashed from the profile namespace,
 * server URL and agent, so each connection and agent pair gets its own profile. name reads or
 * writes the name preference, reset deletes the avatar file and the name, avatar builds a round
 * ImageView from the stored PNG or a bundled robot image, and saveAvatar downsamples a picked
 * image and writes it as that PNG. Each successful change ends with ChatClient.revision.
 * saveAvatar takes a key the caller computed earlier and aborts if the current key no longer
 * matches it.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

public final class BotProfile {
    /**
     * Hashes namespace, URL and agent with SHA-256 and returns "bot." plus 64 lowercase hex
     * digits. The colon after the namespace is added only when it is non-empty, so namespace "ns",
     * URL "u" and agent "a" hash "ns:u:a", while an empty namespace hashes "u:a". Any failure is
     * rethrown as an unchecked IllegalStateException.
     */
    static String key(Context context, String agent) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((Store.prefs(context).getString("workspace.profileNamespace", "")
                            + (Store.prefs(context).getString("workspace.profileNamespace", "").isEmpty() ? "" : ":")
                            + Store.prefs(context).getString("url", "")
                            + ":" + agent).getBytes("UTF-8"));
            StringBuilder output = new StringBuilder();
            // Masking turns each signed byte into 0–255, so byte -1 prints as "ff" and every byte
            // yields exactly two digits.
            for (byte item : digest) output.append(String.format("%02x", item & 0xff));
            return "bot." + output;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String name(Context context, String agent) {
        // An unset name falls back to the translated default assistant name.
        return Store.prefs(context).getString(key(context, agent) + ".name", I18n.t("我的助手"));
    }

    public static void reset(Context context, String agent) throws Exception {
        File file = new File(context.getFilesDir(), key(context, agent) + ".png");
        // A missing file counts as already reset; only a file that exists but cannot be deleted
        // fails, and then the name is left untouched.
        if (file.exists() && !file.delete()) {
            throw new IOException(AppUpdates.text("头像未能恢复默认，请重试。", "Could not reset the avatar. Please retry."));
        }
        // commit writes synchronously and reports failure, which becomes a user-facing IOException
        // before the revision is bumped.
        if (!Store.prefs(context).edit().remove(key(context, agent) + ".name").commit()) {
            throw new IOException(AppUpdates.text("昵称未能保存，请重试。", "Could not save the name. Please retry."));
        }
        ChatClient.revision(context);
    }

    public static void name(Context context, String agent, String value) throws Exception {
        final String name;
        // normalize rejects invalid names with IllegalArgumentException, which is replaced by a
        // message asking for 1–24 characters without line breaks; the normalized value, not the
        // raw input, is stored.
        try {
            name = AssistantNamePolicy.normalize(value);
        } catch (IllegalArgumentException ignored) {
            throw new Exception(I18n.t("昵称请填写1–24个字符，不要换行"));
        }
        if (!Store.prefs(context).edit().putString(key(context, agent) + ".name", name).commit()) {
            throw new IOException(AppUpdates.text("昵称未能保存，请重试。", "Could not save the name. Please retry."));
        }
        ChatClient.revision(context);
    }

    public static View avatar(Context context, String agent, int size) {
        File file = new File(context.getFilesDir(), key(context, agent) + ".png");
        // The photo and the fallback share this light circle, whose radius is half the size, so
        // clipping to the outline makes the view round.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xffedf5ff);
        shape.setCornerRadius(size / 2f);
        if (file.isFile()) {
            // The first decode reads only the dimensions. The sample then doubles until the
            // longest side divided by it is at most twice the requested size (at least 32): for
            // size 40 and a 1000-pixel image the target is 80 and the sample grows 1, 2, 4, 8, 16,
            // giving 62 pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int sample = 1;
            int target = Math.max(32, size * 2);
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > target) sample *= 2;
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            // A null bitmap from an unreadable file falls through to the bundled image, as does a
            // missing file.
            if (bitmap != null) {
                ImageView image = new ImageView(context);
                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(shape);
                image.setClipToOutline(true);
                image.setContentDescription(name(context, agent) + I18n.t("的头像"));
                return image;
            }
        }
        ImageView fallback = new ImageView(context);
        fallback.setImageResource(R.drawable.mochi_robot);
        fallback.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fallback.setBackground(shape);
        fallback.setClipToOutline(true);
        fallback.setContentDescription(name(context, agent) + I18n.t("的头像"));
        return fallback;
    }

    public static void saveAvatar(Context context, String agent, Uri source, String expectedKey) throws Exception {
        // The whole picked image is read into memory with a cap of 5 * 1024 * 1024 bytes passed to
        // Api.read, then only its bounds are decoded; a side under 1 or over 30000 pixels is
        // rejected before any full decode.
        byte[] bytes = Api.read(context.getContentResolver().openInputStream(source), 5 * 1024 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 30000 || bounds.outHeight > 30000) {
            throw new Exception(I18n.t("无法读取这张图片，请换一张"));
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bitmap == null) {
            throw new Exception(I18n.t("无法读取头像图片"));
        }
        File temporary = null;
        try {
            // The profile key can change while the image is decoded, for example if the URL or
            // namespace preference changes; writing only under the key the caller captured, and
            // only while it still matches, keeps the avatar from landing on another connection.
            if (!expectedKey.equals(key(context, agent))) {
                throw new IOException("Connection changed");
            }
            File destination = new File(context.getFilesDir(), expectedKey + ".png");
            // The temporary file sits in the same directory as the destination, so the later move
            // can be atomic, and it is synced to disk before being moved into place.
            temporary = File.createTempFile("avatar-", ".tmp", context.getFilesDir());
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException(I18n.t("头像未能保存"));
                }
                output.getFD().sync();
            }
            // Checked again after the slow compress, now also requiring the agent to be the
            // selected one (default "main"), so a switch during the write discards the file.
            if (!expectedKey.equals(key(context, agent))
                    || !agent.equals(Store.prefs(context).getString("agent", "main"))) {
                throw new IOException("Connection changed");
            }
            // REPLACE_EXISTING overwrites an older avatar, and the atomic move means readers see
            // either the old file or the complete new one.
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Runs on success and failure: the bitmap is released and any temporary file still
            // present is removed; after a successful move there is nothing left to delete, and
            // deletion errors are ignored.
            bitmap.recycle();
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary.toPath());
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only when the move succeeded.
        ChatClient.revision(context);
    }
}
