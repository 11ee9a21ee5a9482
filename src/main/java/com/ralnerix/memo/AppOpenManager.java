/*
 * Shows app-open full-screen ads when the whole app returns to the foreground. The constructor
 * registers for activity callbacks, which track the started or resumed activity and a weak
 * reference to MemoMain, and for process lifecycle events, whose onStart calls showAdIfAvailable.
 * A loaded ad counts as available for four hours and is shown on every fifth start that finds one
 * ready; other starts request a load when none is held. setOverlayVisibility hides the main
 * activity's content while an ad is on screen and restores it when the ad ends, fails or is
 * skipped. setFullScreenAdShowing(true) blocks showing until it is set back to false.
 */
package com.ralnerix.memo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.ralnerix.memo.ui.MemoMain;

import java.lang.ref.WeakReference;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
  private static final String TAG = AppOpenManager.class.getSimpleName();
  private static final boolean DEBUG = false;

  private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
  private final Application application;
  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  /**
   * Weak, so this manager, which lives with the application, does not keep a destroyed main
   * activity alive.
   */
  private WeakReference<MemoMain> mainActivityRef;
  /**
   * Host for show; cleared when any activity is destroyed, whichever one it is.
   */
  private Activity currentActivity;

  private boolean isShowingAd = false;
  private boolean isSuppressed = false;
  private long loadTimeMillis = 0;
  /**
   * Counts only starts that found a fresh ad and were neither suppressed nor already showing.
   */
  private long requestCounter;

  public AppOpenManager(Application application) {
    this.application = application;
    // Registration starts here, so an instance created after MemoMain was created has no main
    // activity reference and overlay changes do nothing until MemoMain is created again.
    this.application.registerActivityLifecycleCallbacks(this);
    mainActivityRef = new WeakReference<>(null);
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    if (activity instanceof MemoMain) {
      mainActivityRef = new WeakReference<>((MemoMain) activity);
    }
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    currentActivity = null;
    if (activity instanceof MemoMain) {
      mainActivityRef.clear();
    }
  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {
  }

  @Override
  public void onStart(@NonNull LifecycleOwner owner) {
    // The process lifecycle's onStart fires when the app as a whole comes to the foreground, not
    // for each activity.
    showAdIfAvailable();
  }

  public void setFullScreenAdShowing(boolean suppressed) {
    isSuppressed = suppressed;
  }

  public void loadAd() {
    // No in-flight flag is kept, so each call made while no fresh ad is held starts a new request.
    if (isAdAvailable()) return;
    loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
      @Override
      public void onAdLoaded(AppOpenAd ad) {
        appOpenAd = ad;
        // Load time drives isAdFresh.
        loadTimeMillis = System.currentTimeMillis();
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        // A failed load leaves appOpenAd as it was and makes the content visible again.
        setOverlayVisibility(View.VISIBLE);
      }
    };

    AdRequest request = buildAdRequest();
    AppOpenAd.load(application, AD_UNIT_ID, request, loadCallback);
  }

  private AdRequest buildAdRequest() {
    return new AdRequest.Builder().build();
  }

  public boolean isAdAvailable() {
    // Four hours means 4 × 3,600,000 = 14,400,000 ms since loadTimeMillis.
    return appOpenAd != null && isAdFresh(4);
  }

  public void showAdIfAvailable() {
    try {
      // Showing, suppressed or no fresh ad all lead to a load attempt; content stays hidden only
      // while an ad is on screen.
      if (isShowingAd || isSuppressed || !isAdAvailable()) {
        loadAd();
        setOverlayVisibility(isShowingAd ? View.INVISIBLE : View.VISIBLE);
        return;
      }
      // The ad is only shown on every fifth start
      requestCounter++;
      // Example: on five eligible starts the counter runs 1 to 5 and only the fifth (5 % 5 == 0)
      // goes on to show the ad.
      if (requestCounter % 5 != 0) {
        setOverlayVisibility(isShowingAd ? View.INVISIBLE : View.VISIBLE);
        return;
      }

      FullScreenContentCallback callback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
          // Clearing the ad is needed because loadAd returns early while isAdAvailable is still
          // true.
          appOpenAd = null;
          isShowingAd = false;
          loadAd();
          setOverlayVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
          isShowingAd = false;
          setOverlayVisibility(View.VISIBLE);
        }

        @Override
        public void onAdShowedFullScreenContent() {
          isShowingAd = true;
          setOverlayVisibility(View.INVISIBLE);
        }
      };
      appOpenAd.setFullScreenContentCallback(callback);
      appOpenAd.show(currentActivity);
    } catch (Exception | Error e) {
      // Error is caught as well as Exception, so any failure from the ad call leaves the content
      // visible.
      setOverlayVisibility(View.VISIBLE);
    }
  }

  // Hides or shows the main activity's content; a hidden content becomes visible again on click
  private void setOverlayVisibility(int visibility) {
    MemoMain activity = mainActivityRef.get();
    if (activity != null) {
      View overlay = activity.findViewById(R.id.content);
      if (overlay != null) {
        overlay.setVisibility(visibility);
        overlay.setOnClickListener(visibility == View.VISIBLE ? null : view -> overlay.setVisibility(View.VISIBLE));
      }
    }
  }

  private boolean isAdFresh(long hours) {
    // When no ad has loaded, loadTimeMillis is 0, the difference is the whole epoch time and the
    // check fails.
    long dateDifference = System.currentTimeMillis() - loadTimeMillis;
    long numMilliSecondsPerHour = 3600000;
    return dateDifference < (numMilliSecondsPerHour * hours);
  }
}
