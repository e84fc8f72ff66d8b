/*
 * Sends one form-encoded HTTP POST to the server action endpoint on a background thread and hands
 * the response stream to a listener; polling types repeat the request. run waits the optional
 * startDelay and then loops. Each pass builds a body from requestData plus device and user fields
 * read from the AppContext singleton, posts it, and copies response headers back into AppContext
 * and the user settings. It then passes the stream, decoded if needed, to the notifier or to
 * responseHandler, depending on requestType. Clearing running, or recording a newer
 * AppContext.lastActivity than the sessionId given at construction, ends the loop.
 */
package unnamed;

import com.rennevan.autumn.main.MainMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestThread
        extends Thread {
    /**
     * Sent as alc on polls. It is parsed from the selected match's matchKey, becomes -1 when that
     * parse fails, and keeps its previous value when no match is cached.
     */
    private int alertCount = -1;
    /**
     * Milliseconds to sleep once before the first request. It is cleared after that wait.
     */
    public long startDelay = 0;
    private int requestType = -1;
    /**
     * Shared by every instance. Each poll decrements it before sending it as upc, and a non-empty
     * upc response header then overwrites it.
     */
    public static int pendingCount = 0;
    /**
     * Activity stamp from construction. It is compared with AppContext.lastActivity on each pass
     * and again before delivery, so recording a newer activity stops this thread.
     */
    private long sessionId = -1;
    private MatchData cachedRecord = null;
    /**
     * Must be true before start, or run returns at once. If it is cleared mid-request, a zero
     * Content-Length is declared, no body is written and the response is not delivered to
     * responseHandler.
     */
    public boolean running = false;
    public DataListener responseHandler = null;
    /**
     * Held as fields so the finally block can close them whatever path the pass took.
     */
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private String requestData = null;
    /**
     * Filled from headers of a poll response. If any is non-null after the pass, all three are
     * forwarded to RequestSender.dispatchRequest and then cleared.
     */
    private String newUMessage = null;
    private String newReq = null;
    private String newGAlert = null;
    /**
     * Static, so the carrier-based replacement below changes the endpoint for this and all later
     * threads.
     */
    public static String url = "http://app.example/autumn/action";

    /**
     * type selects response routing and repeat behaviour, data is the start of the form body, and
     * timestamp becomes sessionId.
     */
    public RequestThread(int type, String data, long timestamp) {
        sessionId = timestamp;
        requestData = data;
        requestType = type;
    }

    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    public final void run() {
        if (startDelay != 0L) {
            pause(startDelay);
            startDelay = 0L;
        }
        while (true) {
            // Polling requests wait until the live card screen is active
            if ((requestType == 1) &&
                    (!AppContext.getInstance().getLiveCardScreen().active)) {
                // The continue skips the session and running checks, so a superseded type-1 thread
                // keeps sleeping in 30 s steps until the screen becomes active.
                pause(30000L);
                continue;
            }
            // A newer activity replaces lastActivity, which ends this thread before it sends
            // anything.
            if (AppContext.getInstance().lastActivity != sessionId) {
                return;
            }
            if (!running) {
                return;
            }
            try {
                // Shows the loader, bound to responseHandler, only when no other screen state is
                // active. Otherwise it just resets isActive.
                if ((!AppContext.getInstance().isActive) && (!AppContext.getInstance().menuShown) && (!AppContext.getInstance().getLoaderScreen().visible) && (!AppContext.liveDataShown & MainMidlet.isRegistered)) {
                    AppContext.getInstance().getLoaderScreen().show(responseHandler);
                } else {
                    AppContext.getInstance().isActive = false;
                }
                // Falls back to the JAD url property only when the static url has been set to
                // null.
                if (url == null) {
                    url = AppContext.getInstance().midlet.getAppProperty("url");
                }
                // When the carrier name equals this value, the shared url is switched to another
                // host.
                if (AppContext.getInstance().getTelco().equals("Coke")) {
                    url = "http://alt.example/autumn/action";
                }
                // The third argument asks the connection to raise timeout exceptions.
                connection = ((HttpConnection) Connector.open(url, Connector.READ_WRITE, true));
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("brand", "ipl");

                // Once AppContext.platform is known, the body gets only ivu=Y. Otherwise it gets
                // ivu=N followed by carrier, version, phone, dist, model and uc fields.
                StringBuffer buffer = new StringBuffer();
                buffer.append(requestData);
                buffer.append("&ivu=");
                if (AppContext.platform != null) {
                    buffer.append("Y");
                } else {
                    buffer.append("N");
                    buffer.append("&telco=");
                    buffer.append(AppContext.getInstance().getTelco());
                    buffer.append("&ver=");
                    buffer.append(AppContext.getInstance().getVersion());
                    if ((AppContext.getInstance().getPhone() != null) &&
                            (!AppContext.getInstance().getPhone().equals(""))) {
                        buffer.append("&phone=");
                        buffer.append(AppContext.getInstance().getPhone());
                    }

                    if ((AppContext.getInstance().getDist() != null) &&
                            (!AppContext.getInstance().getDist().equals(""))) {
                        buffer.append("&dist=");
                        buffer.append(AppContext.getInstance().getDist());
                    }
                    buffer.append("&model=");
                    buffer.append(AppContext.getInstance().getDeviceModel());

                    // Settings slot 0 holds uc. When it is empty, the JAD uc property is stored
                    // there and sent, so later requests read it from settings.
                    if ((AppContext.getInstance().userSettings.getSlot(0) != null) &&
                            (!AppContext.getInstance().userSettings.getSlot(0).equals(""))) {
                        buffer.append("&uc=");
                        buffer.append(AppContext.getInstance().userSettings.getSlot(0));
                    } else {
                        String appProperty = AppContext.getInstance().midlet.getAppProperty("uc");
                        if ((appProperty != null) && (!appProperty.equals(""))) {
                            AppContext.getInstance().userSettings.setSlot(appProperty, 0);
                            buffer.append("&uc=");
                            buffer.append(appProperty);
                        }
                    }
                }
                if (requestType == 1) {
                    buffer.append("&upc=");
                    // Pre-decrement. With pendingCount 3, upc=2 is sent, and the field holds 2
                    // until a response header replaces it.
                    buffer.append(--pendingCount);
                    buffer.append("&rqc=");
                    // Post-increment. The current retryCount is sent, then raised by one.
                    buffer.append(AppContext.getInstance().retryCount++);
                    buffer.append("&alc=");
                    // Matches are keyed by the selected id as a string. The record's matchKey is
                    // the alert count written by the previous poll.
                    this.cachedRecord = ((MatchData) AppContext.getInstance().getLiveScreen().matchesById.get(
                            Integer.toString(LiveScreen.selectedMatchId)));
                    if (this.cachedRecord != null) {
                        try {
                            alertCount = Integer.parseInt(
                                    this.cachedRecord.matchKey);
                        } catch (Exception e) {
                            alertCount = -1;
                        }
                    }
                    buffer.append(alertCount);

                    buffer.append("&aid=");
                    buffer.append(AppContext.getInstance().userSettings.getSlot(6));
                    buffer.append("&pid=");
                    // Ad ids are read from slots 1, 2 and 3 of the ad store for the selected
                    // match.
                    buffer.append(AppContext.getInstance().getAdRecordStore().readAd(1, LiveScreen.selectedMatchId));
                    buffer.append("&qid=");
                    buffer.append(AppContext.getInstance().getAdRecordStore().readAd(2, LiveScreen.selectedMatchId));
                    buffer.append("&mid=");
                    buffer.append(AppContext.getInstance().getAdRecordStore().readAd(3, LiveScreen.selectedMatchId));

                }
                byte[] bytes = buffer.toString().getBytes();
                // Content-Length counts the encoded bytes. If running was cleared after the body
                // was built, 0 is declared and nothing is written.
                connection.setRequestProperty("Content-Length", Integer.toString(running ? bytes.length : 0));
                outputStream = connection.openOutputStream();
                if (running) {
                    outputStream.write(bytes);
                }
                // Any status other than 200 becomes an IOException and is handled like a network
                // failure.
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    AppContext.getInstance().getLoaderScreen().release();
                    throw new IOException("Connection not found. Reason : " + connection.getResponseMessage());
                }

                String isError = connection.getHeaderField("isError");
                // Checked only while the platform is unknown. An ivu header of Y sets
                // AppContext.platform, which switches later bodies to the short ivu=Y form.
                if (AppContext.platform == null) {
                    String ivuHeader = connection.getHeaderField("ivu");
                    if ((ivuHeader != null) && (ivuHeader.equals("Y"))) {
                        AppContext.platform = ivuHeader;
                    }

                    // A header value of lowercase y stores "India" in settings slot 11.
                    String indiaHeader = connection.getHeaderField("inida");
                    if ((indiaHeader != null) && (indiaHeader.equals("y"))) {
                        AppContext.getInstance().userSettings.setSlot("India", 11);
                    }
                }
                // A non-empty uc from the server overwrites settings slot 0 for later requests.
                String ucHeader = connection.getHeaderField("uc");
                if ((ucHeader != null) && (!ucHeader.equals(""))) {
                    AppContext.getInstance().userSettings.setSlot(ucHeader, 0);
                }

                inputStream = connection.openInputStream();
                // Responses are encoded unless the server marks them as simple data
                if ((connection.getHeaderField("issimpledata") == null) || (connection.getHeaderField("issimpledata").equals("N"))) {
                    inputStream = new DecodingStream(this.inputStream);
                }
                // Upload counts the body bytes even when they were not written. Download uses the
                // declared length, clamped to 0 because getLength gives -1 when the length is
                // unknown.
                AppContext.getInstance().uploadBytes += bytes.length;
                AppContext.getInstance().downloadBytes += Math.max(0, (int) connection.getLength());
                // Shows the error notice, but the response is still routed below.
                if ((isError != null) && (isError.equals("Y"))) {
                    AppContext.getInstance().getLoaderScreen().release();
                    AppContext.getInstance().getNotifier().show(5, "Info", "Error Message", true);
                }
                if (requestType == 1) {
                    String pendingCnt = connection.getHeaderField("upc");
                    if ((pendingCnt != null) && (!pendingCnt.equals(""))) {
                        // A non-numeric upc throws NumberFormatException, which the generic
                        // handler catches after releasing the loader.
                        pendingCount = Integer.parseInt(pendingCnt);
                    }

                    this.cachedRecord = ((MatchData) AppContext.getInstance().getLiveScreen().matchesById.get(
                            Integer.toString(LiveScreen.selectedMatchId)));
                    if (this.cachedRecord != null) {
                        // Stores the alertCount header, possibly null, as matchKey. The next poll
                        // parses it into alc and uses -1 if parsing fails.
                        this.cachedRecord.matchKey = connection.getHeaderField(
                                "alertCount");
                    }
                    this.newUMessage = connection.getHeaderField(
                            "newUMessage");
                    this.newReq = connection.getHeaderField(
                            "newReq");
                    this.newGAlert = connection.getHeaderField(
                            "newGAlert");

                    String title = connection.getHeaderField(
                            "tckr");
                    if (title != null) {
                        LiveCardScreen.setTitle(title);
                    }
                }
                // These types deactivate the live card screen, which sends any type-1 thread into
                // its 30 s wait, and give the stream to the notifier. Other types deliver only if
                // the thread is still running and still holds the current session.
                if ((requestType == 17) || (requestType == 18) || (requestType == 19) || (requestType == 22) || (requestType == 24) || (requestType == 29) || (requestType == 30) || (requestType == 34) || (requestType == 33) || (requestType == 31) || (requestType == 32)) {
                    AppContext.getInstance().getLiveCardScreen().active = false;
                    AppContext.getInstance().getNotifier().load(inputStream);
                } else if ((running) && (AppContext.getInstance().lastActivity == sessionId)) {
                    responseHandler.load(inputStream);
                }
            } catch (SecurityException e) {
                AppContext.getInstance().getLoaderScreen().release();
                e.printStackTrace();
                if (requestType == 44) {
                    AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
                    AppContext.getInstance().getRegisterForm().showError(
                            "Application not authorized to access internet");
                } else {
                    AppContext.getInstance().getNotifier().show(5, "Error", "Application not authorized to access internet", true);
                }
                if ((requestType == 1) || (requestType == 10)) {
                    pause(30000L);
                } else {
                    running = false;
                }
            } catch (IOException e) {
                AppContext.getInstance().getLoaderScreen().release();
                e.printStackTrace();
                if (requestType == 44) {
                    AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
                    AppContext.getInstance().getRegisterForm().showError(
                            "GPRS connection not established. If problem presists please check your GPRS connectivity.");
                } else {
                    AppContext.getInstance().getNotifier().show(5, "Error", "GPRS connection not established. If problem persists please check your GPRS connectivity.", true);
                }
                if ((requestType == 1) || (requestType == 10)) {
                    pause(30000L);
                } else {
                    running = false;
                }
            } catch (Exception e) {
                AppContext.getInstance().getLoaderScreen().release();
                e.printStackTrace();
            } finally {
                // Runs after every attempted request, success or failure. It frees memory,
                // releases the loader and closes whatever was opened.
                Runtime.getRuntime().gc();
                System.gc();
                AppContext.getInstance().getLoaderScreen().release();
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                    // Only polling requests repeat; all others run once
                    if ((requestType == 1) || (requestType == 10)) {
                        // Header hints from a poll are dispatched once and cleared, so the next
                        // pass does not send them again.
                        if ((requestType == 1) && ((this.newReq != null) || (this.newGAlert != null) || (this.newUMessage != null))) {
                            RequestSender.dispatchRequest(this.newReq, this.newGAlert, this.newUMessage);
                            this.newReq = this.newGAlert = this.newUMessage = null;
                        }
                        // Interval between polls. For one-shot types the return below ends the
                        // thread from inside finally.
                        pause(25000L);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    AppContext.getInstance().getLoaderScreen().release();
                    e.printStackTrace();
                }
            }
        }
    }
}
