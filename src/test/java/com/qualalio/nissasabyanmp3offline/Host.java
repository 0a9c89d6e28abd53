/*
 * Stands in for the system side of services. It creates one instance per service class on demand
 * and registers bindings so that bind calls resolve. It feeds queued startService intents to
 * onStartCommand with rising start ids and ends an IntentService whose stopSelf id matches its
 * last start. pump repeats these steps with looper runs until a round does nothing; play advances
 * the main clock on top of it and await polls a condition between pumps.
 */
package com.qualalio.nissasabyanmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Android host's part under Robolectric, and no more: it creates the services the app
 * starts or binds, delivers their intents, ends an IntentService once its queue is done, and runs
 * the loopers. Media players report a three-second track for any source.
 */
final class Host {
  static final int TRACK_MS = 3000;
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * One live instance per class; service() fills a slot lazily, and destroy or an IntentService
   * ending empties it.
   */
  private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
  /**
   * The start id last handed to each service, compared with its stopSelf id to tell when an
   * IntentService has no later work.
   */
  private final Map<Service, Integer> lastStartId = new HashMap<Service, Integer>();
  /**
   * Shared across all services and never reset, so ids only grow.
   */
  private int startId;
  /**
   * How long pump waits for the looper of another thread, in ms; 0 waits until it is idle. A test
   * whose work runs on until it is told to stop (a download of an endless stream) sets it, and
   * awaits what follows.
   */
  long patience;

  Host() {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        // Every source reports a 3000 ms track with a 10 ms preparation delay, whatever it points
        // at.
        return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10);
      }
    });
    // Both services are created here at construction, because bindable builds them to get their
    // binders.
    bindable(AudioService.class);
    bindable(AudioCacheService.class);
  }

  /** Binds the service for each intent the screens bind it with: no action, START or PLAY. */
  private void bindable(Class<? extends Service> type) {
    ComponentName name = new ComponentName(app, type);
    // One onBind call; the same binder answers every action below.
    IBinder binder = service(type).onBind(new Intent());
    String[] actions = {null, "com.qualalio.nissasabyanmp3offline.audio.action.START",
        "com.qualalio.nissasabyanmp3offline.audio.action.PLAY",
        "com.qualalio.nissasabyanmp3offline.AudioCache.action.START"};
    for (String action : actions) {
      // Bindings match on the whole intent, action included, so each action a screen binds with
      // needs its own entry.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(action, null, app, type), name, binder);
    }
  }

  <T extends Service> T service(Class<T> type) {
    Service service = services.get(type);
    if (service == null) {
      service = Robolectric.buildService(type).create().get();
      services.put(type, service);
    }
    return type.cast(service);
  }

  /** Destroys a service as the system would, e.g. to see what it keeps across a restart. */
  void destroy(Class<? extends Service> type) {
    Service service = services.remove(type);
    if (service != null) service.onDestroy();
    // The binding is registered again at once, which creates a new instance, so later binds reach
    // the replacement and not the destroyed one.
    if (type == AudioService.class || type == AudioCacheService.class) bindable(type);
  }

  void deliver(Intent intent) {
    try {
      Service service = service(Class.forName(intent.getComponent().getClassName())
          .asSubclass(Service.class));
      // The id is raised and recorded before onStartCommand, so a stopSelf made during the call
      // compares against this very id.
      lastStartId.put(service, ++startId);
      service.onStartCommand(intent, 0, startId);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Delivers started services and runs every looper until nothing is left to do. A looper a test
   * has paused is left holding its work.
   */
  void pump() {
    // At most 100 rounds; a loop that keeps producing work ends silently after that.
    for (int round = 0; round < 100; round++) {
      ShadowLooper.idleMainLooper();
      boolean busy = false;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        deliver(intent);
        busy = true;
      }
      // The list is copied first because running a looper can add loopers; dead threads and paused
      // loopers are skipped.
      for (Looper looper : new ArrayList<Looper>(ShadowLooper.getAllLoopers())) {
        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
            && !shadowOf(looper).isPaused()) {
          idle(looper);
        }
      }
      for (Service service : new ArrayList<Service>(services.values())) {
        Integer last = lastStartId.get(service);
        // A stopSelf id equal to the last delivered start id means no newer intent was delivered
        // since, so the service is destroyed and its slot is freed for a fresh one.
        if (service instanceof IntentService && last != null
            && shadowOf(service).getStopSelfId() == last) {
          services.remove(service.getClass());
          lastStartId.remove(service);
          service.onDestroy();
          busy = true;
        }
      }
      // Done only when this round delivered and destroyed nothing and the main looper has no
      // pending work.
      if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
    }
  }

  private void idle(Looper looper) {
    if (patience == 0) {
      shadowOf(looper).idle();
      return;
    }
    // A marker posted at the end of the looper's queue counts down once everything before it has
    // run; if that takes longer than patience, the wait just ends and the marker stays queued.
    final CountDownLatch idle = new CountDownLatch(1);
    new Handler(looper).post(new Runnable() {
      @Override
      public void run() {
        idle.countDown();
      }
    });
    try {
      idle.await(patience, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Lets time pass on the main clock, delivering what comes due. */
  void play(long ms) {
    // Steps of 100 ms, so a length that is not a multiple rounds up: play(150) advances 200 ms.
    for (long done = 0; done < ms; done += 100) {
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
      pump();
    }
  }

  /** Waits for work on other threads (tasks, downloads) until the condition holds. */
  void await(Callable<Boolean> condition) {
    // A 15 s wall-clock deadline; the condition is checked before the first sleep, so one that is
    // already true returns without pumping.
    long end = System.currentTimeMillis() + 15000;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        Thread.sleep(20);
        pump();
      }
    } catch (AssertionError e) {
      // Assertion failures, including the timeout, pass through unwrapped; any other exception
      // from the condition is wrapped into one.
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
