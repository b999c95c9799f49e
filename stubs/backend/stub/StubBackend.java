/*
 * Stub backend: a small in-memory stand-in for the servers the app talks to (its API host, its
 * search host and the ride service's time estimates), for tests and the start command. Its state
 * is built only through its own routes. What a real server would send by SMS, e-mail or push goes
 * to the outbox instead, where tests and runs read it.
 *
 * HTTPS on 127.0.0.1:443 for every host name in stubs/hosts (key in stubs/stub.p12), and HTTPS
 * on 8080 for the realtime chat websocket, and socket.io on SocketIo.PORT (SocketIo.java). The
 * JVM points the app's production host names here with -Djdk.net.hosts.file=stubs/hosts.
 *
 * Accounts, profiles, notification rows and pushes are here; plans, the feed and places in
 * Plans.java; friends, people search and the notification list in Friends.java; chat channels and
 * the realtime websocket in Chats.java.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public final class StubBackend extends Dispatcher {

  /** The link schemes of the e-mailed verify and reset links (the app's manifest and strings). */
  static final String VERIFY_LINK = "alrafen://verify-email/";
  static final String RESET_LINK = "alrafen://reset-password/";

  private static StubBackend running;

  final MockWebServer api = new MockWebServer();
  final MockWebServer realtime = new MockWebServer();
  final Gson gson = new Gson();
  final SecureRandom random = new SecureRandom();
  final List<Route> routes = new ArrayList<>();

  /** Messages a real server would send: {kind: sms|email|push, to, text or data}. */
  public final List<JsonObject> outbox = Collections.synchronizedList(new ArrayList<JsonObject>());

  final Map<String, Account> accounts = new LinkedHashMap<>();
  final Map<String, String> tokens = new LinkedHashMap<>();
  final Map<String, byte[]> images = new LinkedHashMap<>();
  final List<Note> notes = new ArrayList<>();
  int seq = 100;

  final Plans plans = new Plans(this);
  final Friends friends = new Friends(this);
  final Chats chats = new Chats(this);
  public SocketIo socketIo;

  /** Starts the stub once per JVM, where stubs/hosts points the app's host names, and returns it. */
  public static synchronized StubBackend start() throws Exception {
    if (running == null) {
      StubBackend backend = new StubBackend();
      backend.api.useHttps(sslContext().getSocketFactory(), false);
      backend.api.setDispatcher(backend);
      backend.api.start(InetAddress.getByName("api.service.example"), 443);
      backend.realtime.useHttps(sslContext().getSocketFactory(), false);
      backend.realtime.setDispatcher(backend);
      backend.realtime.start(InetAddress.getByName("api.service.example"), 8080);
      backend.socketIo = new SocketIo(backend, InetAddress.getByName("api.service.example").getHostAddress());
      running = backend;
    }
    // Retrofit hands its answers to Android's main thread only on Android's VM; the host here is
    // Robolectric on a plain JVM, so its Platform is chosen as a phone's would be.
    String vm = System.getProperty("java.vm.name");
    System.setProperty("java.vm.name", "Dalvik");
    Class.forName("retrofit2.Platform", true, StubBackend.class.getClassLoader());
    System.setProperty("java.vm.name", vm);
    return running;
  }

  /** While true, the server drops every connection, as one that doesn't answer. */
  public volatile boolean down;

  /** The app version the ping answers, x.y.z. */
  public volatile String version = "1.0.0";

  /** Forgets all state and the outbox, so that each test starts empty. */
  public synchronized void reset() {
    accounts.clear();
    tokens.clear();
    outbox.clear();
    down = false;
    version = "1.0.0";
    images.clear();
    notes.clear();
    plans.plans.clear();
    plans.tags.clear();
    friends.requests.clear();
    chats.channels.clear();
    chats.closeAll();
  }

  /** How many realtime websockets are open on a chat channel (tests wait for the app's). */
  public int listeners(String channelId) {
    return chats.listeners(channelId);
  }

  /** The device tokens a user registered for push (tests wait for the app's registration). */
  public synchronized List<String> devices(String userId) {
    return new ArrayList<>(accounts.get(userId).devices);
  }

  /** The newest outbox entry of the given kind sent to the given address, or null. */
  public JsonObject lastSent(String kind, String to) {
    synchronized (outbox) {
      for (int i = outbox.size() - 1; i >= 0; i--) {
        JsonObject o = outbox.get(i);
        if (o.get("kind").getAsString().equals(kind) && o.get("to").getAsString().equals(to)) {
          return o;
        }
      }
    }
    return null;
  }

  private static SSLContext sslContext() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  StubBackend() {
    accountRoutes();
  }

  // ---- routing

  interface Handler {
    MockResponse handle(Call call) throws Exception;
  }

  static final class Route {
    final String method;
    final Pattern path;
    final boolean auth;
    final Handler handler;

    Route(String method, String path, boolean auth, Handler handler) {
      this.method = method;
      this.path = Pattern.compile(path);
      this.auth = auth;
      this.handler = handler;
    }
  }

  /** One request: its path groups, query, JSON body and the signed-in account, if any. */
  final class Call {
    final RecordedRequest request;
    final Matcher path;
    final HttpUrl url;
    final JsonObject body;
    final Account me;

    Call(RecordedRequest request, Matcher path, Account me) {
      this.request = request;
      this.path = path;
      this.url = request.getRequestUrl();
      String text = request.getBody().readUtf8();
      JsonElement json = text.isEmpty() ? null : JsonParser.parseString(text);
      this.body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
      this.me = me;
    }

    String group(int i) {
      return path.group(i);
    }

    String query(String name) {
      return url.queryParameter(name);
    }

    String str(String name) {
      JsonElement e = body.get(name);
      return e == null || e.isJsonNull() ? null : e.getAsString();
    }
  }

  void route(String method, String path, boolean auth, Handler handler) {
    routes.add(new Route(method, path, auth, handler));
  }

  @Override
  public synchronized MockResponse dispatch(RecordedRequest request) {
    if (down) {
      return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
    }
    String path = request.getRequestUrl().encodedPath();
    for (Route route : routes) {
      Matcher m = route.path.matcher(path);
      if (!route.method.equals(request.getMethod()) || !m.matches()) {
        continue;
      }
      Account me = signedIn(request.getHeader("Authorization"));
      if (route.auth && me == null) {
        return error(401, "Not signed in.");
      }
      try {
        return route.handler.handle(new Call(request, m, me));
      } catch (Exception e) {
        e.printStackTrace();
        return error(500, "Server error.");
      }
    }
    return error(404, "Not found.");
  }

  Account signedIn(String authorization) {
    if (authorization == null || !authorization.startsWith("Bearer ")) {
      return null;
    }
    String id = tokens.get(authorization.substring("Bearer ".length()));
    return id == null ? null : accounts.get(id);
  }

  MockResponse json(Object body) {
    return new MockResponse().setHeader("Content-Type", "application/json")
        .setBody(body instanceof JsonElement ? body.toString() : gson.toJson(body));
  }

  MockResponse ok() {
    return json(new JsonObject());
  }

  /** The error body RetrofitCallback parses, {"error": {"message"}}, and the plan screens' "details". */
  MockResponse error(int code, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("message", message);
    JsonObject body = new JsonObject();
    body.add("error", error);
    body.addProperty("details", message);
    return json(body).setResponseCode(code);
  }

  static JsonObject obj(Object... keysAndValues) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object v = keysAndValues[i + 1];
      String k = (String) keysAndValues[i];
      if (v instanceof JsonElement) {
        o.add(k, (JsonElement) v);
      } else if (v instanceof Number) {
        o.addProperty(k, (Number) v);
      } else if (v instanceof Boolean) {
        o.addProperty(k, (Boolean) v);
      } else if (v != null) {
        o.addProperty(k, v.toString());
      }
    }
    return o;
  }

  String nextId() {
    return String.valueOf(++seq);
  }

  static long now() {
    return System.currentTimeMillis() / 1000;
  }

  /** The server's "time ago" text for an epoch second. */
  static String ago(long seconds) {
    long d = Math.max(0, now() - seconds);
    return d < 60 ? "just now" : d < 3600 ? d / 60 + " min ago" : d < 86400 ? d / 3600 + " h ago" : d / 86400 + " d ago";
  }

  /** Whether path group i is the signed-in profile's id. */
  static boolean mine(Call c, int i) {
    return c.me.profileId.equals(c.group(i));
  }

  String code() {
    return String.format(Locale.US, "%04d", random.nextInt(10000));
  }

  void send(String kind, String to, String key, Object value) {
    JsonObject o = obj("kind", kind, "to", to);
    if (value instanceof JsonElement) {
      o.add(key, (JsonElement) value);
    } else {
      o.addProperty(key, value.toString());
    }
    outbox.add(o);
  }

  static String base64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  // ---- accounts

  /** A user with one profile; the profile's id is also its profileInfo id. */
  static final class Account {
    String id;
    String profileId;
    String firstName;
    String lastName;
    String email;
    String phone;
    String password;
    String gender;
    String birthday;
    String cityId;
    String image;
    boolean active;
    String verifyCode;
    String resetCode;
    final List<String> devices = new ArrayList<>();

    String firstLast() {
      return firstName + " " + lastName;
    }
  }

  Account byLogin(String login) {
    String digits = login == null ? "" : login.replaceAll("[^0-9]", "");
    for (Account a : accounts.values()) {
      if (a.email != null && a.email.equalsIgnoreCase(login)) {
        return a;
      }
      if (a.phone != null && !digits.isEmpty() && !login.contains("@") && a.phone.replaceAll("[^0-9]", "").endsWith(digits)) {
        return a;
      }
    }
    return null;
  }

  Account byProfile(String profileId) {
    for (Account a : accounts.values()) {
      if (a.profileId.equals(profileId)) {
        return a;
      }
    }
    return null;
  }

  /** A JWT-shaped token, in URL-safe Base64, whose payload carries what LoginResponse and registration read. */
  String issueToken(Account a) {
    String payload = gson.toJson(obj("userId", a.id, "email", a.email, "isActive", a.active));
    // In a real JWT the third part is a signature, and it is empty for alg none. Here it is random
    // text, so a token counts only through its entry in tokens, and signedIn never reads the
    // payload.
    String token = (base64("{\"alg\":\"none\"}") + "." + base64(payload) + "." + base64(nextId() + random.nextLong()))
        .replace('+', '-').replace('/', '_').replace("=", "");
    tokens.put(token, a.id);
    return token;
  }

  JsonObject city(String cityId) {
    for (JsonObject c : Places.CITIES) {
      if (c.get("id").getAsString().equals(cityId)) {
        return obj("id", cityId, "formattedName", c.get("formattedName"));
      }
    }
    return null;
  }

  /** The profile as viewer sees it. */
  JsonObject profileJson(Account a, Account viewer) {
    JsonObject info = obj("id", a.profileId, "firstLast", a.firstLast(), "gender", a.gender,
        "cover", obj("profileImage", a.image, "coverImage", a.image));
    JsonObject p = obj("id", a.profileId, "profileInfo", info, "firstLast", a.firstLast(),
        "screenName", a.firstLast(), "name", a.firstLast(), "default", true);
    decorateProfile(p, a, viewer);
    return p;
  }

  /**
   * Adds what depends on the viewer: the friend request between the two (flags all false and no id
   * when there is none), its direction, the type friend/public/self, the current plan as status,
   * and for one's own profile the notification and unread message counts.
   */
  void decorateProfile(JsonObject profile, Account a, Account viewer) {
    Friends.Request r = a == viewer ? null : friends.between(a.profileId, viewer.profileId);
    JsonObject request = friends.requestJson(r, viewer);
    profile.add("friendRequest", request);
    profile.addProperty("direction", r == null ? "" : request.get("direction").getAsString());
    profile.addProperty("type", a == viewer ? "self" : r != null && r.accepted ? "friend" : "public");
    Plans.Plan plan = plans.current(a);
    if (plan != null) {
      profile.add("status", plans.statusJson(plan, viewer));
    }
    if (a == viewer) {
      int count = 0;
      for (Note n : notes) {
        count += n.to.equals(a.profileId) ? 1 : 0;
      }
      profile.addProperty("notifications", count);
      profile.addProperty("messages", chats.unread(a));
    }
  }

  // ---- notifications and push

  /** A row of a profile's notification list; ref is the plan or friend request it is about. */
  static final class Note {
    String id;
    String type;
    String to;
    String from;
    String ref;
  }

  void note(Account to, String type, Account from, String ref) {
    Note n = new Note();
    n.id = nextId();
    n.type = type;
    n.to = to.profileId;
    n.from = from.profileId;
    n.ref = ref;
    notes.add(n);
  }

  /** The push a recipient's devices get, with the keys the app's push listener reads. */
  void push(Account to, String type, Account from, String... more) {
    JsonObject data = obj("type", type, "name", from.firstLast(), "profileId", from.profileId,
        "message".equals(type) ? "image_path" : "description", from.image);
    for (int i = 0; i < more.length; i += 2) {
      data.addProperty(more[i], more[i + 1]);
    }
    for (String device : to.devices) {
      send("push", device, "data", data);
    }
  }

  JsonObject userJson(Account a) {
    JsonArray profiles = new JsonArray();
    profiles.add(profileJson(a, a));
    return obj("id", a.id, "firstName", a.firstName, "lastName", a.lastName, "firstLast", a.firstLast(),
        "name", a.firstLast(), "email", a.email, "phone", a.phone, "gender", a.gender,
        "birthday", a.birthday, "city", city(a.cityId), "profileId", a.profileId, "profiles", profiles);
  }

  /** Keeps a "image/jpeg;base64,..." upload under key and returns its URL, or null if it is none. */
  String storeImage(String key, String data) {
    if (data == null || !data.contains("base64,")) {
      return null;
    }
    images.put(key, Base64.getMimeDecoder().decode(data.substring(data.indexOf("base64,") + 7)));
    return "https://api.service.example/v1/images/" + key + "-" + nextId() + ".jpeg";
  }

  void accountRoutes() {
    route("GET", "/v1/ping", false, c -> {
      String[] v = version.split("\\.");
      return json(obj("version", obj("full", version, "major", Integer.parseInt(v[0]), "minor", Integer.parseInt(v[1]), "patch", Integer.parseInt(v[2]))));
    });

    route("POST", "/v1/checkname", false, c ->
        byLogin(c.str("email")) == null ? ok() : error(409, "This e-mail is already registered."));

    route("POST", "/v1/user", false, c -> {
      String email = c.str("email");
      if (email == null || c.str("password") == null || byLogin(email) != null) {
        return error(409, "This e-mail is already registered.");
      }
      Account a = new Account();
      a.id = nextId();
      a.profileId = nextId();
      a.firstName = c.str("firstName");
      a.lastName = c.str("lastName");
      a.email = email;
      a.password = c.str("password");
      a.gender = c.str("gender");
      a.birthday = c.str("birthday");
      a.cityId = c.str("city");
      accounts.put(a.id, a);
      return json(obj("userId", a.id, "token", issueToken(a)));
    });

    route("POST", "/v1/login", false, c -> {
      Account a = byLogin(c.str("email"));
      if (a == null || !a.password.equals(c.str("password"))) {
        return error(401, "Invalid credentials.");
      }
      return json(obj("token", issueToken(a), "details", a.active ? "active" : "inactive"));
    });

    route("POST", "/v1/user/([^/]+)/verify", false, c -> {
      Account a = accounts.get(c.group(1));
      if (a == null) {
        return error(404, "No such user.");
      }
      a.verifyCode = code();
      if ("SMS".equalsIgnoreCase(c.str("method"))) {
        if (c.str("phone") == null) {
          return error(400, "A phone number is needed.");
        }
        a.phone = c.str("phone");
        send("sms", a.phone, "text", "Your verification code is " + a.verifyCode);
      } else {
        a.verifyCode = Long.toHexString(random.nextLong());
        send("email", a.email, "text", VERIFY_LINK
            + base64(gson.toJson(obj("user_id", a.id, "authentication_string", a.verifyCode))));
      }
      return ok();
    });

    route("GET", "/v1/user/([^/]+)/verify/([^/]+)", false, c -> {
      Account a = accounts.get(c.group(1));
      if (a == null || a.verifyCode == null || !a.verifyCode.equals(c.group(2))) {
        return error(400, "Invalid verification code.");
      }
      a.active = true;
      a.verifyCode = null;
      return json(obj("token", issueToken(a)));
    });

    route("POST", "/v1/user/reset", false, c -> {
      boolean sms = "sms".equals(c.str("method"));
      Account a = byLogin(sms ? c.str("phone") : c.str("email"));
      if (a == null) {
        return error(404, "No account with these details.");
      }
      a.resetCode = code();
      if (sms) {
        send("sms", c.str("phone"), "text", "Your password reset code is " + a.resetCode);
      } else {
        send("email", a.email, "text", RESET_LINK
            + base64(gson.toJson(obj("user_id", a.id, "authentication_string", a.resetCode, "email", a.email))));
      }
      return json(obj("userId", a.id));
    });

    route("GET", "/v1/user/reset/([^/]+)/([^/]+)", false, c -> {
      Account a = accounts.get(c.group(1));
      return a != null && c.group(2).equals(a.resetCode) ? ok() : error(400, "Invalid verification code.");
    });

    route("PUT", "/v1/user/reset/([^/]+)/([^/]+)", false, c -> {
      Account a = accounts.get(c.group(1));
      if (a == null || !c.group(2).equals(a.resetCode)) {
        return error(400, "Invalid verification code.");
      }
      String password = c.str("password");
      if (password == null || !password.equals(c.str("confirmPassword"))) {
        return error(400, "The passwords differ.");
      }
      a.password = password;
      a.resetCode = null;
      return ok();
    });

    route("GET", "/v1/user/([^/]+)", true, c -> {
      Account a = accounts.get(c.group(1));
      return a == null ? error(404, "No such user.") : json(obj("user", userJson(a)));
    });

    route("PUT", "/v1/user/([^/]+)", true, c -> {
      Account a = accounts.get(c.group(1));
      if (a == null || a != c.me) {
        return error(403, "Not your account.");
      }
      String email = c.str("email");
      Account other = byLogin(email);
      if (other != null && other != a) {
        return error(409, "This e-mail is already registered.");
      }
      if (email != null) a.email = email;
      if (c.str("firstName") != null) a.firstName = c.str("firstName");
      if (c.str("lastName") != null) a.lastName = c.str("lastName");
      if (c.str("password") != null) a.password = c.str("password");
      if (c.str("gender") != null) a.gender = c.str("gender");
      if (c.str("birthday") != null) a.birthday = c.str("birthday");
      if (c.str("city") != null) a.cityId = c.str("city");
      if (c.str("phone") != null) a.phone = c.str("phone");
      return json(obj("userId", a.id));
    });

    route("POST", "/v1/user/([^/]+)/registerdevice", true, c -> {
      Account a = accounts.get(c.group(1));
      if (a == null || c.str("id") == null || c.str("id").isEmpty()) {
        return error(400, "No device.");
      }
      if (!a.devices.contains(c.str("id"))) {
        a.devices.add(c.str("id"));
      }
      return ok();
    });

    // Logout: the user's device stops getting pushes (the app has dropped its token by then).
    route("DELETE", "/v1/user/([^/]+)", false, c -> {
      Account a = accounts.get(c.group(1));
      if (a != null) {
        a.devices.remove(c.str("token"));
      }
      return ok();
    });

    route("PUT", "/v1/profile/([^/]+)/image", true, c -> {
      Account a = byProfile(c.group(1));
      String image = a == null || a != c.me ? null : storeImage(a.profileId, c.str("image"));
      if (image == null) {
        return error(400, "No image.");
      }
      a.image = image;
      return ok();
    });

    route("GET", "/v1/images/([0-9]+)-[0-9]+(\\.jpeg|_round\\.png)", false, c -> {
      byte[] image = images.get(c.group(1));
      return image == null ? error(404, "No image.")
          : new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new okio.Buffer().write(image));
    });

    route("GET", "/v1/cities/([^/]+)", false, c -> {
      String input = c.group(1);
      boolean geo = c.url.queryParameterNames().contains("geo");
      return json(obj("cities", geo ? Places.nearestCities(input) : Places.citiesNamed(input)));
    });
  }
}
