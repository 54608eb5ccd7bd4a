/*
 * After bouquet data changes, rebuilds the picon grid through loadPicons and hides the loading
 * spinner through setNowPlayingVisible(false).
 */
package app.zapper;

class ZapperRefreshTask implements Runnable{
    private final ZapperFragment fragment;

    @Override
    public final void run() {
        ZapperFragment zapperFragment = this.fragment;
        zapperFragment.loadPicons();
        zapperFragment.setNowPlayingVisible(false);
    }

    ZapperRefreshTask(ZapperFragment fragment) {
        this.fragment = fragment;
    }
}
