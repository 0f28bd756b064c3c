/*
 * Keeps background reads of submitted task events running while the app is in the foreground, and
 * stores each read's result back on its task. foreground() turns polling on or off. When it turns
 * polling on, it calls pump(), which picks eligible tasks and starts read() for each on the worker
 * pool. read() long-polls the events endpoint, checks twice that the task is still current, moves
 * the task's event cursor forward and writes the preview. The two static collections hold what is
 * in flight and are changed only under the class lock.
 */
package bz.mochilab.mochibot;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Bounded, scope-bound polling of submitted task events. Its cancellable
// connections let leaving the foreground stop running reads immediately.
final class JobStreams {
    /**
     * Two worker threads, matching the limit of two pending keys in pump().
     */
    private static final ExecutorService workers=Executors.newFixedThreadPool(2);
    /**
     * Connections of reads in flight, keyed like pending, so that going to the background can
     * disconnect them all at once.
     */
    private static final Map<String,HttpURLConnection> active=new HashMap<>();
    /**
     * Keys that are scheduled or running. A key is removed only in read()'s finally block, so the
     * same task is never read twice at once within one generation and scope.
     */
    private static final Set<String> pending=new HashSet<>();
    private static volatile boolean foreground;

    static synchronized void foreground(Context context,boolean value){
        foreground=value;
        if(!value){
            for(HttpURLConnection connection:active.values())connection.disconnect();
            active.clear();
        } else pump(context);
    }

    static synchronized void pump(Context context){
        // Any failed gate returns without scheduling anything. Each required capability must be
        // present.
        if(!foreground||!PrivacyNotice.accepted(context)||ConnectionState.paused(context)||ConnectionAccess.blocked(context)||!ConnectionAccess.capability(context,"jobEventReplay")||!ConnectionAccess.capability(context,"jobStreaming"))return;
        context=context.getApplicationContext();
        String owner=ConversationArchive.scope(context);
        String generation=Store.prefs(context).getString("connection.generation","");
        JSONArray tasks=ChatClient.tasks(context);
        // The cap counts reads still running from earlier pumps too. With two already pending,
        // this loop schedules nothing.
        for(int index=0;index<tasks.length()&&pending.size()<2;index++){
            JSONObject task=tasks.optJSONObject(index);
            // A future eventRetryAt is the ten-second backoff set by read(). eventUnavailable
            // keeps the task out of polling entirely.
            if(task==null||!ChatClient.active(task.optString("status"))||!task.optBoolean("submitted")||task.optBoolean("eventUnavailable")||task.optLong("eventRetryAt")>System.currentTimeMillis()||!owner.equals(task.optString("scope")))continue;
            String id=task.optString("id");
            // The generation and scope are part of the key, so after either changes the same task
            // id can get a fresh read. For example "g1:s:42" and "g2:s:42" are separate keys.
            String key=generation+':'+owner+':'+id;
            if(pending.contains(key))continue;
            pending.add(key);
            Context app=context;
            workers.execute(()->read(app,owner,generation,id,key));
        }
    }

    /**
     * Called before the request and again after the long wait, because the generation, scope,
     * pause state or task status may change while the request blocks.
     */
    private static boolean current(Context context,String owner,String generation,JSONObject task){
        return foreground&&generation.equals(Store.prefs(context).getString("connection.generation",""))&&!ConnectionState.paused(context)&&!ConnectionAccess.blocked(context)&&owner.equals(ConversationArchive.scope(context))&&task!=null&&ChatClient.active(task.optString("status"))&&!ConversationArchive.hidden(context,task.optString("conversation"));
    }

    private static void read(Context context,String owner,String generation,String id,String key){
        HttpURLConnection connection=null;
        try{
            JSONObject task=ChatClient.find(context,id);
            if(!current(context,owner,generation,task))return;
            long after=task.optLong("eventAfter",0L);
            connection=Api.scoped(context,"/v1/jobs/"+id+"/events?after="+after+"&waitMs=20000","GET",owner);
            // Foreground is checked again under the lock. A connection opened after going to the
            // background is then never registered, and finally still disconnects it.
            synchronized(JobStreams.class){if(!foreground)return;active.put(key,connection);}
            JSONObject response=Api.call(connection,null);
            // Drops the response if the task stopped being current during the wait, or if the
            // response belongs to another job.
            if(!current(context,owner,generation,ChatClient.find(context,id))||!id.equals(response.optString("jobId")))return;
            long next=response.optLong("nextAfter",after);
            // A cursor that is negative, or that moves backwards without reset, discards the
            // response. With after=10 and next=7 this returns, unless reset is true.
            if(next<0||next<after&&!response.optBoolean("reset"))return;
            String preview=task.optString("eventPreview","");
            if(response.optBoolean("reset"))preview=response.optString("previewText","");
            // On reset, every event counts from sequence 0. Otherwise only events after the stored
            // cursor count.
            long cursor=response.optBoolean("reset")?0L:after;
            JSONArray events=response.optJSONArray("events");
            if(events!=null)for(int index=0;index<events.length();index++){
                JSONObject event=events.optJSONObject(index);
                if(event==null)continue;
                long seq=event.optLong("seq");
                // Keeps events with cursor < seq ≤ next, in order. With after=5, next=9 and seqs
                // 6,6,8,10, only the first 6 and then 8 are used.
                if(seq<=cursor||seq>next)continue;
                // The last assistant event in the accepted range sets the preview.
                if(event.optString("type").equals("assistant"))preview=event.optString("text","");
                cursor=seq;
            }
            String safePreview=AiDisclosure.content("assistant",preview,I18n.english());
            boolean streaming=response.optBoolean("streaming");
            boolean truncated=response.optBoolean("truncated");
            ChatClient.updateScoped(owner,generation,id,job->{
                job.put("eventAfter",next).put("eventPreview",streaming?safePreview:"").put("eventTruncated",truncated);
                // A read that is neither streaming nor terminal backs off for ten seconds before
                // pump() picks the task again.
                if(streaming||response.optBoolean("terminal"))job.remove("eventRetryAt");else job.put("eventRetryAt",System.currentTimeMillis()+10_000L);
            });
        }catch(Api.Failure failure){
            // These statuses mark the task unavailable for events. Any other failure is ignored,
            // and the task stays eligible for the next pump.
            if(failure.status==400||failure.status==404||failure.status==503)ChatClient.updateScoped(owner,generation,id,job->{job.put("eventUnavailable",true).remove("eventPreview");});
        }catch(Exception ignored){
        }finally{
            if(connection!=null)connection.disconnect();
            // Frees the slot but does not call pump(). The next read starts only when pump() is
            // called again.
            synchronized(JobStreams.class){active.remove(key);pending.remove(key);}
        }
    }

    // Active tasks of the current scope in the given conversation that carry an assistant preview.
    static JSONArray previews(Context context,String conversation){
        JSONArray result=new JSONArray();
        // Paused or blocked connections show no previews. Foreground state is not checked here.
        if(ConnectionState.paused(context)||ConnectionAccess.blocked(context))return result;
        String owner=ConversationArchive.scope(context);
        String generation=Store.prefs(context).getString("connection.generation","");
        JSONArray tasks=ChatClient.tasks(context);
        for(int index=0;index<tasks.length();index++){
            JSONObject task=tasks.optJSONObject(index);
            if(task!=null&&owner.equals(task.optString("scope"))&&conversation.equals(task.optString("conversation"))&&ChatClient.active(task.optString("status"))&&!task.optString("eventPreview").isEmpty()&&!ConversationArchive.hidden(context,conversation))result.put(task);
        }
        return result;
    }
}
