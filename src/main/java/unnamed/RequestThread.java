package unnamed;

import com.rennevan.autumn.main.MainMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestThread
        extends Thread {
    private int alertCount = -1;
    public long startDelay = 0;
    private int requestType = -1;
    public static int pendingCount = 0;
    private long sessionId = -1;
    private MatchData cachedRecord = null;
    public boolean running = false;
    public DataListener responseHandler = null;
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private String requestData = null;
    private String newUMessage = null;
    private String newReq = null;
    private String newGAlert = null;
    public static String url = "http://app.example/autumn/action";

    public RequestThread(int type, String data, long timestamp) {
        sessionId = timestamp;
        requestData = data;
        requestType = type;
    }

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
            // Polling requests wait until the favorite store is loading
            if ((requestType == 1) &&
                    (!App.getInstance().getFavoriteStore().loading)) {
                pause(30000L);
                continue;
            }
            if (App.getInstance().lastActivity != sessionId) {
                return;
            }
            if (!running) {
                return;
            }
            try {
                if ((!App.getInstance().isActive) && (!App.getInstance().isPaused) && (!App.getInstance().dialog.visible) && (!App.debugMode & MainMidlet.isRegistered)) {
                    App.getInstance().getAlertScreen().start(responseHandler);
                } else {
                    App.getInstance().isActive = false;
                }
                if (url == null) {
                    url = App.getInstance().midlet.getAppProperty("url");
                }
                if (App.getInstance().getTelco().equals("Coke")) {
                    url = "http://alt.example/autumn/action";
                }
                connection = ((HttpConnection) Connector.open(url, 3, true));
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Content-Length", "xyz");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("brand", "ipl");
                outputStream = connection.openOutputStream();

                StringBuffer buffer = new StringBuffer();
                buffer.append(requestData);
                buffer.append("&ivu=");
                if (App.platform != null) {
                    buffer.append("Y");
                } else {
                    buffer.append("N");
                    buffer.append("&telco=");
                    buffer.append(App.getInstance().getTelco());
                    buffer.append("&ver=");
                    buffer.append(App.getInstance().getVersion());
                    if ((App.getInstance().getPhone() != null) &&
                            (!App.getInstance().getPhone().equals(""))) {
                        buffer.append("&phone=");
                        buffer.append(App.getInstance().getPhone());
                    }

                    if ((App.getInstance().getDist() != null) &&
                            (!App.getInstance().getDist().equals(""))) {
                        buffer.append("&dist=");
                        buffer.append(App.getInstance().getDist());
                    }
                    buffer.append("&model=");
                    buffer.append(App.getInstance().getDeviceModel());

                    if ((App.getInstance().menuScreen.get(0) != null) &&
                            (!App.getInstance().menuScreen.get(0).equals(""))) {
                        buffer.append("&uc=");
                        buffer.append(App.getInstance().menuScreen.get(0));
                    } else {
                        String appProperty = App.getInstance().midlet.getAppProperty("uc");
                        if ((appProperty != null) && (!appProperty.equals(""))) {
                            App.getInstance().menuScreen.put(appProperty, 0);
                            buffer.append("&uc=");
                            buffer.append(appProperty);
                        }
                    }
                }
                if (requestType == 1) {
                    buffer.append("&upc=");
                    buffer.append(--pendingCount);
                    buffer.append("&rqc=");
                    buffer.append(App.getInstance().retryCount++);
                    buffer.append("&alc=");
                    this.cachedRecord = ((MatchData) App.getInstance().getSquadScreen().cache.get(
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
                    buffer.append(App.getInstance().menuScreen.get(6));
                    buffer.append("&pid=");
                    buffer.append(App.getInstance().getTeamStoreAlt().lookup(1, LiveScreen.selectedMatchId));
                    buffer.append("&qid=");
                    buffer.append(App.getInstance().getTeamStoreAlt().lookup(2, LiveScreen.selectedMatchId));
                    buffer.append("&mid=");
                    buffer.append(App.getInstance().getTeamStoreAlt().lookup(3, LiveScreen.selectedMatchId));

                }
                byte[] bytes = buffer.toString().getBytes();
                if (running) {
                    outputStream.write(bytes);
                }
                int responseCode;
                if ((responseCode = connection.getResponseCode()) != 200) {
                    App.getInstance().getAlertScreen().release();
                    throw new IOException("Connection not found. Reason : " + connection.getResponseMessage());
                }

                String isError = connection.getHeaderField("isError");
                if (App.platform == null) {
                    String ivuHeader = connection.getHeaderField("ivu");
                    if ((ivuHeader != null) && (ivuHeader.equals("Y"))) {
                        App.platform = ivuHeader;
                    }

                    String indiaHeader = connection.getHeaderField("inida");
                    if ((indiaHeader != null) && (indiaHeader.equals("y"))) {
                        App.getInstance().menuScreen.put("India", 11);
                    }
                }
                String ucHeader = connection.getHeaderField("uc");
                if ((ucHeader != null) && (!ucHeader.equals(""))) {
                    App.getInstance().menuScreen.put(ucHeader, 0);
                }

                inputStream = connection.openInputStream();
                // Responses are encoded unless the server marks them as simple data
                if ((connection.getHeaderField("issimpledata") == null) || (connection.getHeaderField("issimpledata").equals("N"))) {
                    inputStream = new DecodingStream(this.inputStream);
                }
                App.getInstance().uploadBytes += bytes.length;
                if ((isError != null) && (isError.equals("Y"))) {
                    App.getInstance().getAlertScreen().release();
                    App.getInstance().getNotifier().show(5, "Info", "Error Message", true);
                }
                if (requestType == 1) {
                    String pendingCnt = connection.getHeaderField("upc");
                    if ((pendingCnt != null) && (!pendingCnt.equals(""))) {
                        pendingCount = Integer.parseInt(pendingCnt);
                    }

                    this.cachedRecord = ((MatchData) App.getInstance().getSquadScreen().cache.get(
                            Integer.toString(LiveScreen.selectedMatchId)));
                    if (this.cachedRecord != null) {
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
                        ScorecardScreen2.setTitle(title);
                    }
                }
                if ((requestType == 17) || (requestType == 18) || (requestType == 19) || (requestType == 22) || (requestType == 24) || (requestType == 29) || (requestType == 30) || (requestType == 34) || (requestType == 33) || (requestType == 31) || (requestType == 32)) {
                    App.getInstance().getFavoriteStore().loading = false;
                    App.getInstance().getNotifier().load(inputStream);
                } else if ((running) && (App.getInstance().lastActivity == sessionId)) {
                    responseHandler.load(inputStream);
                }
            } catch (SecurityException e) {
                App.getInstance().getAlertScreen().release();
                e.printStackTrace();
                if (requestType == 44) {
                    App.getInstance().display.setCurrent(App.getInstance().getRegisterForm());
                    App.getInstance().getRegisterForm().showError(
                            "Application not authorized to access internet");
                } else {
                    App.getInstance().getNotifier().show(5, "Error", "Application not authorized to access internet", true);
                }
                if ((requestType == 1) || (requestType == 10)) {
                    pause(30000L);
                } else {
                    running = false;
                }
            } catch (IOException e) {
                App.getInstance().getAlertScreen().release();
                e.printStackTrace();
                if (requestType == 44) {
                    App.getInstance().display.setCurrent(App.getInstance().getRegisterForm());
                    App.getInstance().getRegisterForm().showError(
                            "GPRS connection not established. If problem presists please check your GPRS connectivity.");
                } else {
                    App.getInstance().getNotifier().show(5, "Error", "GPRS connection not established. If problem persists please check your GPRS connectivity.", true);
                }
                if ((requestType == 1) || (requestType == 10)) {
                    pause(30000L);
                } else {
                    running = false;
                }
            } catch (Exception e) {
                App.getInstance().getAlertScreen().release();
                e.printStackTrace();
            } finally {
                Runtime.getRuntime().gc();
                System.gc();
                App.getInstance().getAlertScreen().release();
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
                        if ((requestType == 1) && ((this.newReq != null) || (this.newGAlert != null) || (this.newUMessage != null))) {
                            RequestSender.dispatchRequest(this.newReq, this.newGAlert, this.newUMessage);
                        }
                        pause(25000L);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    App.getInstance().getAlertScreen().release();
                    e.printStackTrace();
                }
            }
        }
    }
}
