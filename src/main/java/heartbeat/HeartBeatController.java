/*
 * Records heartbeat timestamps with a user agent in HeartBeatStorage and later drains them into a
 * compressed, encoded payload. The component container builds it through getComponent and
 * createInstance, supplying the context, the app's storage key, the subscriber set, an optional
 * user-agent provider and a background executor. getHeartBeatsIfSubscribed stores one entry on the
 * executor when subscribers exist, and getHeartBeatsTask reads and clears all entries into one
 * string. Storage access is synchronized on this instance, and both tasks skip storage while the
 * user is still locked.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import annotations.BackgroundExecutor;

import appcore.AppInstance;

import components.Component;
import components.ComponentContainer;
import components.Dependency;
import components.Qualified;

import inject.InstanceProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.UserAgentSource;

import tasks.Task;
import tasks.TaskUtils;

public class HeartBeatController implements HeartBeatSource, HeartBeatChecker {
   private final InstanceProvider storageProvider;
   private final Set subscribers;
   private final Executor executor;
   private final InstanceProvider infoProvider;
   private final Context context;

   /**
    * The lambda puts off building HeartBeatStorage until the provider is asked for it.
    */
   private HeartBeatController(Context context, String storageKey, Set subscribers, InstanceProvider infoProvider, Executor executor) {
      this(() -> createStorage(context, storageKey), subscribers, executor, infoProvider, context);
   }

   public static Component getComponent() {
      Qualified backgroundExecutor = Qualified.of(BackgroundExecutor.class, Executor.class);
      // Registers this class as the provider of both HeartBeatSource and HeartBeatChecker; the
      // user-agent source is optional, and the executor must be the one qualified with
      // BackgroundExecutor.
      return Component.builder(HeartBeatController.class, new Class[]{HeartBeatSource.class, HeartBeatChecker.class}).add(Dependency.required(Context.class)).add(Dependency.required(AppInstance.class)).add(Dependency.setOf(HeartBeatSubscriber.class)).add(Dependency.optionalProvider(UserAgentSource.class)).add(Dependency.requiredQualified(backgroundExecutor)).factory((container) -> createInstance(backgroundExecutor, container)).build();
   }

   private static HeartBeatController createInstance(Qualified backgroundExecutor, ComponentContainer container) {
      return new HeartBeatController((Context)container.get(Context.class), ((AppInstance)container.get(AppInstance.class)).getStorageKey(), container.setOf(HeartBeatSubscriber.class), container.getProvider(UserAgentSource.class), (Executor)container.getQualified(backgroundExecutor));
   }

   /**
    * Storage is cleared right after reading and inside the lock, so each stored entry goes into at
    * most one payload. If JSON building or compression then throws, those entries are not put
    * back. Before encoding the shape is
    * {"heartbeats":[{"agent":...,"dates":[...]}],"version":"2"}.
    */
   private String buildHeartbeatPayload() throws IOException, JSONException {
      synchronized(this) {
         HeartBeatStorage storage = (HeartBeatStorage)this.storageProvider.get();
         List entries = storage.getStoredHeartBeats();
         storage.clearStoredHeartBeats();
         JSONArray heartbeats = new JSONArray();

         for(int i = 0; i < entries.size(); ++i) {
            HeartBeatEntry entry = (HeartBeatEntry)entries.get(i);
            JSONObject item = new JSONObject();
            item.put("agent", entry.getUserAgent());
            item.put("dates", new JSONArray(entry.getDates()));
            heartbeats.put(item);
         }

         JSONObject payload = new JSONObject();
         payload.put("heartbeats", heartbeats);
         payload.put("version", "2");
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         // payload is gzipped, then Base64-encoded
         try (Base64OutputStream base64 = new Base64OutputStream(output, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
              OutputStream gzip = new GZIPOutputStream(base64)) {
            gzip.write(payload.toString().getBytes("UTF-8"));
         }

         return output.toString("UTF-8");
      }
   }

   private static HeartBeatStorage createStorage(Context context, String storageKey) {
      return new HeartBeatStorage(context, storageKey);
   }

   /**
    * Returns Void null so the method fits as the callable passed to TaskUtils.call.
    */
   private Void storeHeartbeat() {
      synchronized(this) {
         ((HeartBeatStorage)this.storageProvider.get()).storeHeartBeat(System.currentTimeMillis(), ((UserAgentSource)this.infoProvider.get()).getUserAgent());
         return null;
      }
   }

   @Override
   public Task getHeartBeatsTask() {
      // While the user is locked the task completes at once with an empty string, and storage is
      // not read.
      return !UserManagerCompat.isUserUnlocked(this.context) ? TaskUtils.forResult("") : TaskUtils.call(this.executor, () -> {
         return this.buildHeartbeatPayload();
      });
   }

   @Override
   public synchronized HeartBeatChecker.HeartBeatResult checkHeartBeat(String source) {
      long now = System.currentTimeMillis();
      HeartBeatStorage storage = (HeartBeatStorage)this.storageProvider.get();
      if (storage.shouldSendGlobalHeartBeat(now)) {
         storage.updateGlobalHeartBeat();
         return HeartBeatChecker.HeartBeatResult.GLOBAL;
      } else {
         return HeartBeatChecker.HeartBeatResult.NONE;
      }
   }

   public Task getHeartBeatsIfSubscribed() {
      // With no subscriber the task completes with null and nothing is stored; the same happens
      // while the user is locked.
      if (this.subscribers.size() <= 0) {
         return TaskUtils.forResult((Object)null);
      } else {
         return !UserManagerCompat.isUserUnlocked(this.context) ? TaskUtils.forResult((Object)null) : TaskUtils.call(this.executor, () -> {
            return this.storeHeartbeat();
         });
      }
   }

   HeartBeatController(InstanceProvider storageProvider, Set subscribers, Executor executor, InstanceProvider infoProvider, Context context) {
      this.storageProvider = storageProvider;
      this.subscribers = subscribers;
      this.executor = executor;
      this.infoProvider = infoProvider;
      this.context = context;
   }
}
