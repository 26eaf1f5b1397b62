/**
 * Reads the URL-SUPPORT application property on construction and opens it via GameCanvas.openUrl
 * when run.
 */
final class UrlSupportTask implements Runnable {
    private String urlSupport = GameCanvas.midlet.getAppProperty("URL-SUPPORT");

    public final void run() {
        GameCanvas.openUrl(this.urlSupport);
    }
}
