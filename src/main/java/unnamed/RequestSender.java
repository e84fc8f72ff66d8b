/*
 * Builds server request queries and launches most of them on a new RequestThread. Each query
 * starts with "jc=" and a numeric request code, and that code is also passed to the RequestThread
 * constructor. The parameters that follow come from the arguments, the first user-settings slot,
 * the screen size or LiveScreen.selectedMatchId. Methods taking a DataListener set it as the
 * thread's responseHandler and pass it the thread through setConnection before start, so the
 * listener gets the reply and can stop the thread; the other senders start threads without a
 * handler. dispatchRequest picks among the private senders, while requestPlatformPurchase builds a
 * full URL and hands it to MainMidlet.performPlatformRequest.
 */
package unnamed;

import com.rennevan.autumn.main.MainMidlet;

public final class RequestSender {
   /**
    * Request code shared by submitQuestion and submitFeedback; each call overwrites it before
    * building its query, and every value they choose (19 to 34) fits in a byte.
    */
   private static byte requestCode = 0;

   /**
    * Sends code 42 with the user's slot-0 value, e.g. "jc=42&uc=<slot0>". Like every
    * listener-based request here, it stamps lastActivity with the current time and passes that
    * same timestamp to the thread.
    */
   public static void requestCategories(DataListener listener) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(42);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(42, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      // The listener keeps the thread so it can abandon the request later by clearing running, as
      // ResultListScreen.release does.
      listener.setConnection(thread);
      // running is raised before start; ResultListScreen.load only switches screens while this
      // flag is still true.
      thread.running = true;
      thread.start();
   }

   /**
    * Unlike the other requests, builds an absolute URL by prefixing RequestThread.url and "?",
    * e.g. "<url>?jc=41&fid=7&uc=<slot0>", and passes it to the platform request instead of to a
    * RequestThread.
    */
   public static void requestPlatformPurchase(int featureId) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(RequestThread.url);
      buffer.append("?");
      buffer.append("jc=");
      buffer.append(41);
      buffer.append("&fid=");
      buffer.append(featureId);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      String requestUrl = buffer.toString();

      try {
         // A featureId of -1 skips the platform request; the URL is still built but goes unused.
         if (featureId != -1) {
            MainMidlet.performPlatformRequest(requestUrl);
         }
      } catch (Exception e) {
         // Any exception from the platform request only triggers a repaint; the caller gets no
         // indication of failure.
         AppContext.getInstance().midlet.repaintScreen();
      }

   }

   /**
    * Query carries category, user slot 0, DownloadsScreen's device code and the page number, e.g.
    * "jc=40&cid=3&uc=<slot0>&dc=<device>&pn=2".
    */
   public static void requestCatalog(DataListener listener, int categoryId, int pageNumber) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(40);
      buffer.append("&cid=");
      buffer.append(categoryId);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&dc=");
      buffer.append(DownloadsScreen.getDeviceCode());
      buffer.append("&pn=");
      buffer.append(pageNumber);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(40, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Picks the request code from the notifier's current messageType: 9 gives 19, 8 gives 31,
    * anything else 34. No response handler is attached, and the thread gets the existing
    * lastActivity value rather than a fresh timestamp.
    */
   public static void submitQuestion(String answer, int questionId, String email) {
      AppContext.getInstance().isActive = true;
      StringBuffer buffer = new StringBuffer();
      int formType = AppContext.getInstance().getNotifier().messageType;
      if (formType == 9) {
         requestCode = 19;
      } else {
         formType = AppContext.getInstance().getNotifier().messageType;
         if (formType == 8) {
            requestCode = 31;
         } else {
            requestCode = 34;
         }
      }

      buffer.append("jc=");
      buffer.append(requestCode);
      buffer.append("&res=");
      // Screen size is sent as width_height, e.g. "240_320" for a 240 by 320 screen.
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&ua=");
      // answer and email are appended exactly as passed; a null String shows up as the text
      // "null".
      buffer.append(answer);
      buffer.append("&qi=");
      buffer.append(questionId);
      buffer.append("&mi=");
      // Match id is the static LiveScreen.selectedMatchId, i.e. whatever match was last selected
      // there.
      buffer.append(LiveScreen.selectedMatchId);
      buffer.append("&email=");
      buffer.append(email);
      RequestThread thread;
      (thread = new RequestThread(requestCode, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.start();
   }

   /**
    * Reached only from dispatchRequest for poll code "P"; questionId is readAd(1, selectedMatchId)
    * from the ad record store, and code 18 is sent with no response handler.
    */
   private static void sendAnswer(String questionId) {
      AppContext.getInstance().isActive = true;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(18);
      buffer.append("&qi=");
      buffer.append(questionId);
      buffer.append("&mi=");
      buffer.append(LiveScreen.selectedMatchId);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      RequestThread thread;
      (thread = new RequestThread(18, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.start();
   }

   /**
    * Reached only from dispatchRequest for game code "G", using user settings slot 6 as the
    * question id; sends code 30 with no response handler.
    */
   private static void sendReport(String questionId) {
      AppContext.getInstance().isActive = true;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(30);
      buffer.append("&qi=");
      buffer.append(questionId);
      buffer.append("&mi=");
      buffer.append(LiveScreen.selectedMatchId);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      RequestThread thread;
      (thread = new RequestThread(30, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.start();
   }

   /**
    * Same shape as submitQuestion but with its own code mapping: messageType 11 gives 29, 15 gives
    * 32, anything else 33; here email precedes mi in the query.
    */
   public static void submitFeedback(String answer, int questionId, String email) {
      AppContext.getInstance().isActive = true;
      StringBuffer buffer = new StringBuffer();
      int formType = AppContext.getInstance().getNotifier().messageType;
      if (formType == 11) {
         requestCode = 29;
      } else {
         formType = AppContext.getInstance().getNotifier().messageType;
         if (formType == 15) {
            requestCode = 32;
         } else {
            requestCode = 33;
         }
      }

      buffer.append("jc=");
      buffer.append(requestCode);
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&ua=");
      buffer.append(answer);
      buffer.append("&qi=");
      buffer.append(questionId);
      buffer.append("&email=");
      buffer.append(email);
      buffer.append("&mi=");
      buffer.append(LiveScreen.selectedMatchId);
      RequestThread thread;
      (thread = new RequestThread(requestCode, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.start();
   }

   /**
    * Reached only from dispatchRequest for poll code "Q"; questionId is readAd(2,
    * selectedMatchId), sent under code 24.
    */
   private static void sendQuery(String questionId) {
      AppContext.getInstance().isActive = true;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(24);
      buffer.append("&qi=");
      buffer.append(questionId);
      buffer.append("&mi=");
      buffer.append(LiveScreen.selectedMatchId);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      RequestThread thread;
      (thread = new RequestThread(24, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.start();
   }

   /**
    * Clears isActive, whereas the submission senders set it. The profile fields go out in a fixed
    * order followed by slot 0, each appended unchanged, so a null argument appears as the text
    * "null".
    */
   public static void requestRegistration(DataListener listener, String phone, String email, String name, String age, String sex, String state, String telco, String version, String model) {
      AppContext.getInstance().isActive = false;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(44);
      buffer.append("&phone=");
      buffer.append(phone);
      buffer.append("&email=");
      buffer.append(email);
      buffer.append("&name=");
      buffer.append(name);
      buffer.append("&age=");
      buffer.append(age);
      buffer.append("&sex=");
      buffer.append(sex);
      buffer.append("&state=");
      buffer.append(state);
      buffer.append("&telco=");
      buffer.append(telco);
      buffer.append("&ver=");
      buffer.append(version);
      buffer.append("&model=");
      buffer.append(model);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(44, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Reached only from dispatchRequest for poll code "M"; questionId is readAd(3,
    * selectedMatchId), sent under code 22.
    */
   private static void sendStatus(String questionId) {
      AppContext.getInstance().isActive = true;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(22);
      buffer.append("&qi=");
      buffer.append(questionId);
      buffer.append("&mi=");
      buffer.append(LiveScreen.selectedMatchId);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      RequestThread thread;
      (thread = new RequestThread(22, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.start();
   }

   /**
    * Reached from dispatchRequest for stats code "U"; sends code 17 with user slot, match and
    * resolution but no question id.
    */
   private static void sendStats() {
      AppContext.getInstance().isActive = true;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(17);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      buffer.append("&mi=");
      buffer.append(LiveScreen.selectedMatchId);
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      RequestThread thread;
      (thread = new RequestThread(17, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.start();
   }

   /**
    * Code 1 for one match; delay is stored as the thread's startDelay before start.
    */
   public static void requestLiveScorecard(DataListener listener, int matchId, long delay) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(1);
      buffer.append("&mi=");
      buffer.append(matchId);
      buffer.append("&uc=");
      buffer.append(AppContext.getInstance().userSettings.getSlot(0));
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(1, buffer.toString(), AppContext.getInstance().lastActivity)).startDelay = delay;
      thread.responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 10 with no parameters beyond the code, delayed by startDelay like requestLiveScorecard.
    */
   public static void requestLiveMatches(DataListener listener, long delay) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(10);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(10, buffer.toString(), AppContext.getInstance().lastActivity)).startDelay = delay;
      thread.responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 8 with no parameters beyond the code.
    */
   public static void requestRecentMatches(DataListener listener) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(8);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(8, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 16 with no parameters beyond the code.
    */
   public static void requestResultSeries(DataListener listener) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(16);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(16, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 2 plus the time zone id from AppContext.getTimeZoneId, e.g. "jc=2&tz=<zone>".
    */
   public static void requestSchedule(DataListener listener) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(2);
      buffer.append("&tz=");
      buffer.append(AppContext.getTimeZoneId());
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(2, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 7 with only the match id; same shape as requestResultScorecard, which uses code 9.
    */
   public static void requestFullScorecard(DataListener listener, int matchId) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(7);
      buffer.append("&mi=");
      buffer.append(matchId);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(7, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 9 with only the match id; ResultListScreen calls this with its selectedId when a row is
    * chosen.
    */
   public static void requestResultScorecard(DataListener listener, int matchId) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(9);
      buffer.append("&mi=");
      buffer.append(matchId);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(9, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 3 with match id, graphType as gc and the screen resolution.
    */
   public static void requestGraph(DataListener listener, int matchId, int graphType) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(3);
      buffer.append("&mi=");
      buffer.append(matchId);
      buffer.append("&gc=");
      buffer.append(graphType);
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(3, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Code 26; teamName is appended unchanged after the match id.
    */
   public static void requestSquad(DataListener listener, String teamName, int matchId) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(26);
      buffer.append("&mi=");
      buffer.append(matchId);
      buffer.append("&tn=");
      buffer.append(teamName);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(26, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Here running is set before the handler and setConnection rather than after, but all three
    * still happen before start.
    */
   public static void requestPlayerProfile(DataListener listener, int playerId, int matchId) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(21);
      buffer.append("&pid=");
      buffer.append(playerId);
      buffer.append("&mi=");
      buffer.append(matchId);
      buffer.append("&res=");
      buffer.append((new StringBuffer()).append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).toString());
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(21, buffer.toString(), AppContext.getInstance().lastActivity)).running = true;
      thread.responseHandler = listener;
      listener.setConnection(thread);
      thread.start();
   }

   /**
    * Code 15 with tour id and type.
    */
   public static void requestTour(DataListener listener, int tourId, int type) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("jc=");
      buffer.append(15);
      buffer.append("&tourid=");
      buffer.append(tourId);
      buffer.append("&type=");
      buffer.append(type);
      AppContext.getInstance().lastActivity = System.currentTimeMillis();
      RequestThread thread;
      (thread = new RequestThread(15, buffer.toString(), AppContext.getInstance().lastActivity)).responseHandler = listener;
      listener.setConnection(thread);
      thread.running = true;
      thread.start();
   }

   /**
    * Checks the codes in strict precedence: any non-null pollCode decides alone, then gameCode,
    * then statsCode. An unrecognised non-null value still blocks the later codes; e.g. pollCode
    * "X" with statsCode "U" sends nothing.
    */
   public static void dispatchRequest(String pollCode, String gameCode, String statsCode) {
      if (pollCode != null) {
         if (pollCode.equals("P")) {
            sendAnswer(AppContext.getInstance().getAdRecordStore().readAd(1, LiveScreen.selectedMatchId));
         } else if (pollCode.equals("Q")) {
            sendQuery(AppContext.getInstance().getAdRecordStore().readAd(2, LiveScreen.selectedMatchId));
         } else if (pollCode.equals("M")) {
            sendStatus(AppContext.getInstance().getAdRecordStore().readAd(3, LiveScreen.selectedMatchId));
         }
      } else if (gameCode != null) {
         if (gameCode.equals("G")) {
            sendReport(AppContext.getInstance().userSettings.getSlot(6));
         }
      } else if (statsCode != null && statsCode.equals("U")) {
         sendStats();
      }

   }
}
