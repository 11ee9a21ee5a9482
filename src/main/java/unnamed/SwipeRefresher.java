package unnamed;

import android.content.Context;
import android.view.View;

import com.billy.android.swipe.SmartSwipeWrapper;
import com.billy.android.swipe.refresh.ClassicFooter;
import com.billy.android.swipe.refresh.ClassicHeader;

/**
 * Wraps a view in a RefreshConsumer and drives a header for refresh and a footer for load-more.
 * The header uses direction 4 and the footer 8, or 1 and 2 when reverse is set.
 */
public class SwipeRefresher {

    /**
     * The factory to create the header and footer.
     * <p>Call {@link #setDefaultFactory(HeaderFooterFactory)} to initialize the factory
     * if you want to create headers and footers by default.</p>
     */
    public interface HeaderFooterFactory {

        HeaderView createHeader(Context context);

        FooterView createFooter(Context context);
    }

    public interface Listener {

        /**
         * Called when loading more data is started from the footer.
         *
         * <p>If there is no data to load, you can call {@link SwipeRefresher#setNoMoreData(boolean)} to change the state of the footer view.</p>
         *
         * <p>When it's finished, call {@link SwipeRefresher#finishRefresh(boolean)}.</p>
         *
         * @param refresher the refresher to control the indicators and state.
         */
        void onLoadMoreStart(SwipeRefresher refresher);

        /**
         * Called when a refresh is started from the header.
         *
         * <p>When it's finished, call {@link SwipeRefresher#finishRefresh(boolean)}.</p>
         *
         * @param refresher the refresher to control the indicators and state.
         */
        void onRefreshStart(SwipeRefresher refresher);

    }

    private interface Indicator {

        void reset();

        void setPullEnabled(boolean pull);

        void onOffsetChanged(boolean released, float ratio);

        long getAnimationDuration(boolean success);

        void onPrepare();

        void onFinished();

        View getView();

    }

    public interface HeaderView extends Indicator {
    }

    public interface FooterView extends Indicator {

        void setNoMoreData(boolean noMoreData);

    }

    /**
     * Shared by every instance created afterwards. When null, create falls back to the classic
     * header and footer.
     */
    private static HeaderFooterFactory defaultFactory;

    private RefreshConsumer swipe;
    private Listener listener;
    private HeaderView header;
    private FooterView footer;
    private boolean reverse;

    /**
     * Indicator for the swipe in progress. It is null when no swipe is active or the direction has
     * no indicator.
     */
    private Indicator currentIndicator;

    /**
     * When set, a footer pull finishes at once instead of calling onLoadMoreStart.
     */
    private boolean noMoreData;

    private SwipeListenerAdapter swipeListener = new SwipeListenerAdapter() {
        @Override
        public void onSwipeProcess(SmartSwipeWrapper wrapper, com.billy.android.swipe.OooO0O0 consumer, int action, boolean releasing, float progress) {
            // Progress reaches the indicator only while one is active. Its first argument is the
            // inverse of releasing.
            if (null != currentIndicator) {
                currentIndicator.onOffsetChanged(!releasing, progress);
            }
        }

        @Override
        public void onSwipeClosed(SmartSwipeWrapper wrapper, com.billy.android.swipe.OooO0O0 consumer, int action) {
            // The indicator is finished and cleared on close, so the next swipe starts with none.
            consumer.o000o0O();
            if (null != currentIndicator) {
                currentIndicator.onFinished();
                currentIndicator = null;
            }
        }

        @Override
        public void onSwipeStart(SwipeWrapperHolder wrapper, com.billy.android.swipe.OooO0O0 consumer, int action) {
            // Cleared first so an unlisted direction keeps no indicator from the previous swipe.
            currentIndicator = null;
            // directions 1 and 4 pull the header, 2 and 8 pull the footer
            switch (action) {
                case 1:
                    currentIndicator = header;
                    break;
                case 2:
                    currentIndicator = footer;
                    break;
                case 4:
                    currentIndicator = header;
                    break;
                case 8:
                    currentIndicator = footer;
                    break;
            }
            if (null != currentIndicator) {
                currentIndicator.onPrepare();
            }
        }

        @Override
        public void onSwipeOpened(SmartSwipeWrapper wrapper, com.billy.android.swipe.OooO0O0 consumer, int action) {
            // Without a listener nothing would ever finish the refresh, so it closes at once as
            // unsuccessful.
            if (null == listener) {
                finishRefresh(false);
            } else {
                // Opening toward the header starts a refresh. Opening toward the footer starts
                // load-more.
                if (currentIndicator == header) {
                    consumer.o00000oo();
                    currentIndicator.reset();
                    listener.onRefreshStart(SwipeRefresher.this);
                } else if (currentIndicator == footer) {
                    consumer.o00000oo();
                    currentIndicator.reset();
                    // Finishing as successful from the footer leaves noMoreData set, because only
                    // a header success clears it.
                    if (noMoreData) {
                        finishRefresh(true);
                    } else {
                        listener.onLoadMoreStart(SwipeRefresher.this);
                    }
                }
            }
        }
    };

    /**
     * Posted with the indicator's animation duration, so the close waits for the finish animation.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            swipe.smoothClose();
            swipe.o000o0O();
        }
    };


    /**
     * The wrapper ignores swipes while settling and disables over-swipe and nested fling. It uses
     * release mode 5 and swipe factor 0.5.
     */
    public static SwipeRefresher create(View targetView, RefreshConsumer consumer, boolean reverse, boolean initIndicator) {
        SwipeRefresher refreshHelper = new SwipeRefresher();
        refreshHelper.swipe = (RefreshConsumer) SwipeWrapperFactory.wrap(targetView)
                .addConsumer(consumer)
                .setDisableSwipeOnSettling(true)
                .addListener(refreshHelper.swipeListener)
                .setInterpolator(new FactorInterpolator(0.4f))
                .setReleaseMode(5)
                .setSwipeFactor(0.5f)
                .setEnableOverSwipe(false)
                .setEnableNestedFling(false)
                .as(RefreshConsumer.class);
        // Must be set before setHeader and setFooter, which read reverse to choose their
        // directions.
        refreshHelper.reverse = reverse;
        // With initIndicator false, no header or footer exists until one is set by hand.
        if (initIndicator) {
            if (null != defaultFactory) {
                refreshHelper.setHeader(defaultFactory.createHeader(targetView.getContext()));
                refreshHelper.setFooter(defaultFactory.createFooter(targetView.getContext()));
            } else {
                refreshHelper.setHeader(new ClassicHeader(targetView.getContext()));
                refreshHelper.setFooter(new ClassicFooter(targetView.getContext()));
            }
        }
        return refreshHelper;
    }

    public static SwipeRefresher createWithDefaultConsumer(View targetView, boolean reverse, boolean initIndicator) {
        return create(targetView, new RefreshConsumer(), reverse, initIndicator);
    }

    public static SwipeRefresher createWithDefaultConsumerDefault(View targetView, boolean reverse) {
        return createWithDefaultConsumer(targetView, reverse, true);
    }

    /**
     * The factor goes to FactorRefreshConsumer unchanged. The zero, half and full variants pass 0,
     * 0.5 and 1.
     */
    public static SwipeRefresher attachWithFactor(View targetView, float factor, boolean reverse, boolean initIndicator) {
        return create(targetView, new FactorRefreshConsumer().setFactor(factor), reverse, initIndicator);
    }

    /**
     * Attach a {@link FactorRefreshConsumer} with the zero factor.
     *
     * @param targetView    the target view to swipe
     * @param reverse       If this value is <code>true</code>, <em>header</em> is initialized on the bottom and
     *                      <em>footer</em> is initialized on the top.
     * @param initIndicator if we should init the indicators inside.
     * @return a {@link SwipeRefresher} instance.
     * @see #setDefaultFactory(HeaderFooterFactory)
     */
    public static SwipeRefresher attachZeroFactor(View targetView, boolean reverse, boolean initIndicator) {
        return attachWithFactor(targetView, 0.0f, reverse, initIndicator);
    }

    /**
     * Attach a {@link FactorRefreshConsumer} with the zero factor and default indicators.
     *
     * @param targetView the target view to swipe
     * @param reverse    If this value is <code>true</code>, <em>header</em> is initialized on the bottom and
     *                   <em>footer</em> is initialized on the top.
     * @return a {@link SwipeRefresher} instance.
     */
    public static SwipeRefresher attachZeroFactorDefault(View targetView, boolean reverse) {
        return attachZeroFactor(targetView, reverse, true);
    }

    /**
     * Attach a {@link FactorRefreshConsumer} with the half factor.
     *
     * @param targetView    the target view to swipe
     * @param reverse       If this value is <code>true</code>, <em>header</em> is initialized on the bottom and
     *                      <em>footer</em> is initialized on the top.
     * @param initIndicator if we should init the indicators inside.
     * @return a {@link SwipeRefresher} instance.
     * @see #setDefaultFactory(HeaderFooterFactory)
     */
    public static SwipeRefresher attachHalfFactor(View targetView, boolean reverse, boolean initIndicator) {
        return attachWithFactor(targetView, 0.5f, reverse, initIndicator);
    }

    /**
     * Attach a {@link FactorRefreshConsumer} with the half factor and default indicators.
     *
     * @param targetView the target view to swipe
     * @param reverse    If this value is <code>true</code>, <em>header</em> is initialized on the bottom and
     *                   <em>footer</em> is initialized on the top.
     * @return a {@link SwipeRefresher} instance.
     */
    public static SwipeRefresher attachHalfFactorDefault(View targetView, boolean reverse) {
        return attachHalfFactor(targetView, reverse, true);
    }

    /**
     * Attach a {@link FactorRefreshConsumer} with the full factor.
     *
     * @param targetView    the target view to swipe
     * @param reverse       If this value is <code>true</code>, <em>header</em> is initialized on the bottom and
     *                      <em>footer</em> is initialized on the top.
     * @param initIndicator if we should init the indicators inside.
     * @return a {@link SwipeRefresher} instance.
     * @see #setDefaultFactory(HeaderFooterFactory)
     */
    public static SwipeRefresher attachFullFactor(View targetView, boolean reverse, boolean initIndicator) {
        return attachWithFactor(targetView, 1.0f, reverse, initIndicator);
    }

    /**
     * Attach a {@link FactorRefreshConsumer} with the full factor and default indicators.
     *
     * @param targetView the target view to swipe
     * @param reverse    If this value is <code>true</code>, <em>header</em> is initialized on the bottom and
     *                   <em>footer</em> is initialized on the top.
     * @return a {@link SwipeRefresher} instance.
     */
    public static SwipeRefresher attachFullFactorDefault(View targetView, boolean reverse) {
        return attachFullFactor(targetView, reverse, true);
    }

    /**
     * Set a default {@link HeaderFooterFactory} for creating all the headers and footers.
     *
     * @param factory the default factory instance
     */
    public static void setDefaultFactory(HeaderFooterFactory factory) {
        SwipeRefresher.defaultFactory = factory;
    }

    /**
     * The open is posted, so it runs on a later turn of the wrapper's message queue rather than
     * inside the caller.
     */
    private void animateToState(final int state) {
        swipe.o00000oo();
        swipe.getWrapper().post(new Runnable() {
            @Override
            public void run() {
                swipe.smoothOpen(true, state);
            }
        });
    }

    /**
     * Enable the swiping from footer.
     */
    public SwipeRefresher enableFooterPull() {
        // Footer direction is 8, or 2 when reversed. It must match the direction used by
        // setFooter.
        int dir = reverse ? 2 : 8;
        swipe.enableDirection(dir);
        return this;
    }

    /**
     * Enable the swiping from header.
     */
    public SwipeRefresher enableHeaderPull() {
        // Header direction is 4, or 1 when reversed. It must match the direction used by
        // setHeader.
        int dir = reverse ? 1 : 4;
        swipe.enableDirection(dir);
        return this;
    }

    /**
     * Called when finishing refresh.
     *
     * @param success whether it finished successfully
     */
    public SwipeRefresher finishRefresh(boolean success) {
        // With no active indicator, the swipe closes immediately and this instance is returned.
        if (null != currentIndicator) {
            // a successful refresh clears the no-more-data state
            if (success && currentIndicator == header) {
                setNoMoreData(false);
            }
            // A positive duration delays the close by that many milliseconds, so 500 waits half a
            // second.
            long duration = currentIndicator.getAnimationDuration(success);
            if (duration > 0) {
                swipe.getWrapper().postDelayed(finishRunnable, duration);
                return this;
            }
        }
        swipe.smoothClose();
        return this;
    }

    public Listener getListener() {
        return listener;
    }

    public HeaderView getHeader() {
        return header;
    }

    public FooterView getFooter() {
        return footer;
    }

    public RefreshConsumer getSwipe() {
        return swipe;
    }

    public boolean isNoMoreData() {
        return noMoreData;
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * Set a {@link Listener} to get the callbacks when refresh or load more is started.
     *
     * @param listener a callback {@link Listener} instance.
     */
    public SwipeRefresher setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Set the footer view.
     *
     * @param footer the footer view instance.
     */
    public SwipeRefresher setFooter(FooterView footer) {
        this.footer = footer;
        if (null != footer) {
            // The footer receives the reverse flag.
            footer.setPullEnabled(reverse);
        }
        // Passing a null footer also clears the view for the footer direction.
        swipe.setDirectionView(reverse ? 2 : 8,
                null == footer ? null : footer.getView());
        return this;
    }

    /**
     * Set the {@link FooterView} state to show "No more data".
     *
     * @param noMoreData is there any more data in the collection.
     */
    public SwipeRefresher setNoMoreData(boolean noMoreData) {
        // Stored even without a footer, so the load-more skip still applies.
        this.noMoreData = noMoreData;
        if (null != footer) {
            footer.setNoMoreData(noMoreData);
        }
        return this;
    }

    /**
     * Set the header view.
     *
     * @param header the header view instance.
     */
    public SwipeRefresher setHeader(HeaderView header) {
        this.header = header;
        if (null != header) {
            // The header receives the reverse flag.
            header.setPullEnabled(reverse);
        }
        // Passing a null header also clears the view for the header direction.
        swipe.setDirectionView(reverse ? 1 : 4,
                null == header ? null : header.getView());
        return this;
    }

    /**
     * Start loading more data.
     */
    public SwipeRefresher startLoadMore() {
        // Opens toward the same direction that setFooter registered.
        animateToState(reverse ? 2 : 8);
        return this;
    }

    /**
     * Do refreshing.
     */
    public SwipeRefresher startRefresh() {
        // Opens toward the same direction that setHeader registered.
        animateToState(reverse ? 1 : 4);
        return this;
    }

}
