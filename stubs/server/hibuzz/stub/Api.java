package hibuzz.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State and rules of the server replacement (see StubServer): users, SMS codes, events with their
 * joins, follows, speakers, pictures and surveys, buzz, messages, follows between users, shakes,
 * reminders and feedback. Each answer is computed from the request and this state, in the form its
 * callers in the app parse; times go out in seconds. Callers hold the lock of this object.
 */
class Api {

	/** Seconds within which two shakes count as "at the same time". */
	static final int SHAKE_WINDOW = 20;
	/** Hours before its start that a joined or followed event is announced by android_push. */
	static final int REMIND_HOURS = 24;

	static class User {
		int uid, isPublic = 1;
		String uname, mobile, email, company = "", position = "", pw, face = "face_default.png", third;
		boolean init = true;
		long shake;
	}

	static class Event {
		int id, type, cost, owner;
		String title, city, address, mapxy, contact, costExplain, description, explain, cover;
		long sTime, eTime;
		boolean ad;
		final List<String> pictures = new ArrayList<String>();
		final List<Integer> surveys = new ArrayList<Integer>();
		final Set<Integer> joins = new LinkedHashSet<Integer>(), follows = new LinkedHashSet<Integer>();
		final Set<Integer> pushed = new HashSet<Integer>();
		final JSONArray speakers = new JSONArray();
	}

	static class Survey {
		int id;
		String title;
		final Map<Integer, JSONObject> answers = new HashMap<Integer, JSONObject>();
	}

	static class Post {
		int id, uid, event;
		String content, pic;
		long ctime;
	}

	static class Msg {
		int id, from, to;
		String content;
		long ctime;
		boolean read;
		final Set<Integer> deleted = new HashSet<Integer>();
	}

	static class Follow {
		int from, to;
		boolean seen;
	}

	final StubServer server;
	final Map<String, String> codes = new HashMap<String, String>();
	final Set<String> verified = new HashSet<String>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Event> events = new LinkedHashMap<Integer, Event>();
	final Map<Integer, Survey> surveys = new LinkedHashMap<Integer, Survey>();
	final List<Post> posts = new ArrayList<Post>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final List<Follow> follows = new ArrayList<Follow>();
	final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	final SecureRandom random = new SecureRandom();
	final JSONObject seed;
	final JSONObject questions = new JSONObject();
	int nextUid = 1, nextPost = 1, nextMsg = 1;

	Api(StubServer server, File seedFile) throws Exception {
		this.server = server;
		seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis() / 1000, hour = now / 3600 * 3600;
		server.placeholder("face_default.png", "#9e9e9e", 64, 64);
		JSONArray a = seed.getJSONArray("survey_questions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject q = a.getJSONObject(i), one = new JSONObject().put("title", q.getString("title"));
			for (int k = 0; k < q.getJSONArray("options").length(); k++)
				one.put(String.valueOf(k + 1), q.getJSONArray("options").getString(k));
			questions.put(String.valueOf(i + 1), one);
		}
		a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.getJSONObject(i);
			User u = addUser(s.getString("uname"), s.getString("mobile"), s.getString("email"), s.getString("password"));
			u.company = s.optString("company");
			u.position = s.optString("position");
			u.face = "face_" + u.uid + ".png";
			server.placeholder(u.face, s.getString("colour"), 64, 64);
		}
		a = seed.getJSONArray("follows");
		for (int i = 0; i < a.length(); i++)
			follow(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1));
		a = seed.getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.getJSONObject(i);
			send(s.getInt("from"), s.getInt("to"), s.getString("content"), now - s.getInt("ago") * 60L);
		}
		a = seed.getJSONArray("events");
		List<JSONObject> buzz = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.getJSONObject(i);
			Event e = new Event();
			e.id = s.getInt("id");
			e.type = s.getInt("type");
			e.title = s.getString("title");
			e.city = s.getString("city");
			e.address = s.getString("address");
			e.mapxy = s.optString("mapxy");
			e.contact = s.optString("contact");
			e.cost = s.optInt("cost");
			e.costExplain = s.optString("costExplain");
			e.owner = s.getInt("owner");
			e.description = s.optString("description");
			e.explain = s.optString("explain");
			e.sTime = hour + s.getInt("start") * 3600L;
			e.eTime = e.sTime + s.getInt("hours") * 3600L;
			e.ad = s.optBoolean("ad");
			e.cover = "cover_" + e.id + ".png";
			server.placeholder(e.cover, s.getString("colour"), 160, 120);
			JSONArray b = s.optJSONArray("pictures");
			for (int k = 0; b != null && k < b.length(); k++) {
				e.pictures.add("pic_" + e.id + "_" + (k + 1) + ".png");
				server.placeholder(e.pictures.get(k), b.getString(k), 240, 180);
			}
			for (int k = 0; k < s.getJSONArray("joins").length(); k++)
				e.joins.add(s.getJSONArray("joins").getInt(k));
			for (int k = 0; k < s.getJSONArray("follows").length(); k++)
				e.follows.add(s.getJSONArray("follows").getInt(k));
			b = s.optJSONArray("speakers");
			for (int k = 0; b != null && k < b.length(); k++) {
				JSONObject t = b.getJSONObject(k);
				String face = "teacher_" + t.getInt("id") + ".png";
				server.placeholder(face, t.getString("colour"), 64, 64);
				e.speakers.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
						.put("position", t.getString("position")).put("experience", t.getString("experience"))
						.put("face", server.fileUrl(face)));
			}
			b = s.optJSONArray("surveys");
			for (int k = 0; b != null && k < b.length(); k++) {
				Survey v = new Survey();
				v.id = b.getJSONObject(k).getInt("id");
				v.title = b.getJSONObject(k).getString("title");
				surveys.put(v.id, v);
				e.surveys.add(v.id);
			}
			events.put(e.id, e);
			for (int k = 0; s.has("buzz") && k < s.getJSONArray("buzz").length(); k++)
				buzz.add(s.getJSONArray("buzz").getJSONObject(k).put("event", e.id));
		}
		for (int k = 0; k < seed.getJSONArray("buzz").length(); k++)
			buzz.add(seed.getJSONArray("buzz").getJSONObject(k));
		seedBuzz(buzz, now);
		a = seed.getJSONArray("ads");
		for (int i = 0; i < a.length(); i++)
			server.placeholder("ad_" + (i + 1) + ".png", a.getJSONObject(i).getString("colour"), 320, 160);
	}

	/** Seed buzz goes in oldest first, so that weibo ids follow time. */
	private void seedBuzz(List<JSONObject> all, long now) throws Exception {
		all.sort(Comparator.comparingInt((JSONObject s) -> -s.optInt("ago")));
		for (JSONObject s : all) {
			String pic = null;
			if (s.has("picture")) {
				pic = "buzz_" + nextPost + ".png";
				server.placeholder(pic, s.getString("picture"), 240, 180);
			}
			post(s.getInt("uid"), s.optInt("event"), s.getString("content"), pic, now - s.getInt("ago") * 60L);
		}
	}

	User addUser(String name, String phone, String email, String password) {
		User u = new User();
		u.uid = nextUid++;
		u.uname = name;
		u.mobile = phone;
		u.email = email;
		u.pw = md5(md5(password));
		users.put(u.uid, u);
		return u;
	}

	/** Answers a request to path (below the base address); null for an unknown path. */
	String handle(String path, Map<String, String> p, byte[] file) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		int uid = num(p, "uid");
		User me = users.get(uid);
		switch (path) {
		case "o/time":
			return String.valueOf(now);
		case "i/home/md_user/login":
			return String.valueOf(login(str(p, "username"), str(p, "password")));
		case "o/home/md_user/sms":
			return sms(str(p, "phone"), "password".equals(str(p, "type")));
		case "i/home/md_user/sms_verify": {
			String phone = str(p, "phone"), code = str(p, "sms_number");
			if (code == null || !code.equals(codes.get(phone)))
				return "0";
			verified.add(phone);
			return "1";
		}
		case "i/home/md_user/register":
			return register(p);
		case "i/home/md_user/reset_password": {
			String phone = str(p, "phone"), code = str(p, "sms"), pw = str(p, "password");
			User u = byMobile(phone);
			if (u == null)
				return "-1";
			if (code == null || !code.equals(codes.get(phone)))
				return "-2";
			if (pw == null || pw.length() < 6)
				return "0";
			u.pw = md5(md5(pw));
			codes.remove(phone);
			return "1";
		}
		case "i/home/md_user/other_login":
			return otherLogin(str(p, "type"), str(p, "id"), str(p, "uname"));
		case "o/home/md_user/userinfo":
			return me == null ? "null" : profile(me, true).put("is_public", me.isPublic).toString();
		case "o/home/md_user/other_userinfo": {
			User u = users.get(num(p, "other_uid"));
			if (u == null)
				return "null";
			return profile(u, u.isPublic == 1 || u == me).put("is_public", u.isPublic)
					.put("is_friend", findFollow(uid, u.uid) != null ? 1 : 0).toString();
		}
		case "i/home/md_user/set_userinfo":
			return setUserinfo(me, p);
		case "i/home/md_user/set_userface": {
			if (me == null)
				return "0";
			String name = server.saveUpload(file);
			if (name == null)
				return "-1";
			me.face = name;
			return "1";
		}
		case "o/home/md_user/get_password":
			return me == null ? "null" : me.pw;
		case "i/home/md_user/reset_pwd": {
			String old = str(p, "old_password"), pw = str(p, "new_password");
			if (me == null || old == null || !me.pw.equals(md5(md5(old))) || pw == null || pw.length() < 6)
				return "0";
			me.pw = md5(md5(pw));
			return "1";
		}
		case "i/home/md_user/follow": {
			User u = users.get(num(p, "other_uid"));
			if (me == null || u == null || u == me || findFollow(uid, u.uid) != null)
				return "0";
			follow(uid, u.uid);
			return "1";
		}
		case "i/home/md_user/unfollow":
			return follows.remove(findFollow(uid, num(p, "other_uid"))) ? "1" : "0";
		case "o/home/md_user/1000_event": {
			int n = 0;
			for (Event e : events.values())
				if (e.eTime >= now)
					n++;
			return "发现 " + n + " 个活动";
		}
		case "o/home/md_user/private_policy":
			return seed.getString("privacy");
		case "o/home/md_user/score":
			return seed.getJSONObject("score").optString(String.valueOf(str(p, "os")), "null");
		case "o/home/md_user/ver_check": {
			JSONObject v = seed.getJSONObject("versions").optJSONObject(String.valueOf(str(p, "os")));
			return v == null ? "null" : v.toString();
		}
		case "o/event/md_event/ad_event":
			return adEvents(now);
		case "o/event/md_event/main": {
			int unread = 0, fans = 0;
			for (Msg m : msgs)
				if (m.to == uid && !m.read && !m.deleted.contains(uid))
					unread++;
			for (Follow f : follows)
				if (f.to == uid && !f.seen)
					fans++;
			return new JSONObject().put("message_count", unread).put("fans_count", fans).toString();
		}
		case "o/event/md_event/events":
			return events(p, uid, now);
		case "i/event/md_event/event_action":
			return eventAction(me, events.get(num(p, "id")), "1".equals(str(p, "action")), "1".equals(str(p, "is")), now);
		case "o/event/md_event/event_class":
			return seed.getJSONArray("styles").toString();
		case "o/event/md_event/city": {
			JSONArray out = new JSONArray(), cities = seed.getJSONArray("cities");
			for (int i = 0; i < cities.length(); i++) {
				int n = 0;
				for (Event e : events.values())
					if (e.eTime >= now && e.city.equals(cities.getString(i)))
						n++;
				out.put(new JSONObject().put("zh", cities.getString(i)).put("count", n));
			}
			return out.toString();
		}
		case "o/event/md_event/search_key": {
			String key = str(p, "key");
			JSONArray out = new JSONArray();
			for (Event e : sorted())
				if (key != null && e.eTime >= now && out.length() < 10 && e.title.toLowerCase().contains(key.toLowerCase()))
					out.put(e.title);
			return out.toString();
		}
		case "o/event/md_event/eventinfo": {
			Event e = events.get(num(p, "id"));
			return e == null ? "null" : eventInfo(e, uid).toString();
		}
		case "o/event/md_event/event_joinuser": {
			Event e = events.get(num(p, "id"));
			if (e == null)
				return "null";
			List<Object> people = new ArrayList<Object>();
			for (int j : e.joins)
				if (users.containsKey(j))
					people.add(profile(users.get(j), false));
			return page(people, num(p, "page"), num(p, "count")).toString();
		}
		case "o/event/md_event/teacher": {
			Event e = events.get(num(p, "id"));
			return e == null || e.speakers.length() == 0 ? "0" : e.speakers.toString();
		}
		case "o/event/md_event/event_feedback": {
			Event e = events.get(num(p, "id"));
			if (e == null || e.surveys.isEmpty())
				return "null";
			JSONArray out = new JSONArray();
			for (int id : e.surveys) {
				Survey v = surveys.get(id);
				out.put(new JSONObject().put("id", v.id).put("title", v.title).put("event_id", e.id)
						.put("finish", v.answers.containsKey(uid) ? 1 : 0).put("content", questions));
			}
			return out.toString();
		}
		case "i/event/md_event/do_event_feedback":
			return surveyAnswer(me, surveys.get(num(p, "id")), p);
		case "o/event/md_event/eventing": {
			JSONArray out = new JSONArray();
			for (Event e : sorted())
				if (e.sTime <= now && now <= e.eTime)
					out.put(eventItem(e, 0));
			return out.length() == 0 ? "null" : out.toString();
		}
		case "o/event/md_event/get_event_pic": {
			Event e = events.get(num(p, "id"));
			if (e == null)
				return "null";
			JSONArray out = new JSONArray();
			for (String pic : e.pictures)
				out.put(new JSONObject().put("pic", server.fileUrl(pic)));
			for (int i = posts.size() - 1; i >= 0; i--)
				if (posts.get(i).event == e.id && posts.get(i).pic != null)
					out.put(new JSONObject().put("pic", server.fileUrl(posts.get(i).pic)));
			return out.toString();
		}
		case "o/event/md_event/event_simple": {
			Event e = events.get(num(p, "id"));
			return e == null ? "null" : eventItem(e, 0).toString();
		}
		case "o/event/android_push":
			return remind(uid, now);
		case "o/home/md_me/dialog":
			return dialogs(uid, num(p, "page"), num(p, "count"));
		case "o/home/md_me/count_msg": {
			int n = 0;
			for (Msg m : msgs)
				if (m.to == uid && m.from == num(p, "other_uid") && !m.read && !m.deleted.contains(uid))
					n++;
			return String.valueOf(n);
		}
		case "o/home/md_me/msgs": {
			JSONArray out = new JSONArray();
			for (Msg m : msgs)
				if (m.to == uid && m.from == num(p, "other_uid") && !m.read && !m.deleted.contains(uid)) {
					m.read = true;
					out.put(msg(m));
				}
			return new JSONObject().put("data", out).toString();
		}
		case "o/home/md_me/dialog_info":
			return dialogInfo(uid, users.get(num(p, "other_uid")), num(p, "page"), num(p, "count"));
		case "i/home/md_me/shake":
			return shake(me, num(p, "count"));
		case "i/home/md_me/send_dialog": {
			User u = users.get(num(p, "other_uid"));
			String content = str(p, "content");
			if (me == null || u == null || u == me || content == null || content.trim().isEmpty())
				return "0";
			return msg(send(uid, u.uid, content, now)).toString();
		}
		case "o/home/md_me/delete_message": {
			int n = 0;
			for (String id : String.valueOf(str(p, "id")).split(","))
				for (Msg m : msgs)
					if (String.valueOf(m.id).equals(id.trim()) && (m.from == uid || m.to == uid) && m.deleted.add(uid))
						n++;
			return n > 0 ? "1" : "0";
		}
		case "o/home/md_me/attention":
		case "o/home/md_me/fans": {
			boolean fans = path.endsWith("fans");
			List<Object> out = new ArrayList<Object>();
			for (int i = follows.size() - 1; i >= 0; i--) {
				Follow f = follows.get(i);
				if ((fans ? f.to : f.from) != uid)
					continue;
				int other = fans ? f.from : f.to;
				out.add(profile(users.get(other), false).put("is_friend", findFollow(other, uid) != null && findFollow(uid, other) != null ? 1 : 0)
						.put("is_new", fans && !f.seen ? 1 : 0));
				if (fans)
					f.seen = true;
			}
			return page(out, num(p, "page"), num(p, "count")).toString();
		}
		case "i/home/md_me/feedback": {
			String content = str(p, "content");
			if (content == null || content.trim().isEmpty())
				return "0";
			feedbacks.add(new JSONObject().put("uid", uid).put("name", str(p, "name")).put("email", str(p, "email"))
					.put("type", str(p, "type")).put("content", content).put("ctime", now));
			return "1";
		}
		case "o/home/md_me/about":
			return seed.getString("about");
		case "o/weibo/md_weibo/weibo":
			return weibo(uid, num(p, "id"), num(p, "count"), num(p, "old_id"), num(p, "new_id"));
		case "i/weibo/md_weibo/publish":
		case "i/weibo/md_weibo/publish_pic": {
			String content = str(p, "content");
			int event = num(p, "id");
			if (me == null || content == null || content.trim().isEmpty() || (event != 0 && !events.containsKey(event)))
				return "0";
			String pic = null;
			if (path.endsWith("_pic") && (pic = server.saveUpload(file)) == null)
				return "-1";
			post(uid, event, content.trim(), pic, now);
			return "1";
		}
		default:
			return null;
		}
	}

	// ---- users ----

	private int login(String name, String password) {
		if (name == null || password == null)
			return 0;
		for (User u : users.values())
			if ((name.equals(u.uname) || name.equals(u.mobile) || name.equalsIgnoreCase(String.valueOf(u.email)))
					&& u.pw.equals(md5(md5(password))))
				return u.uid;
		return 0;
	}

	private String sms(String phone, boolean forPassword) {
		if (!isPhone(phone))
			return "-3";
		User u = byMobile(phone);
		if (forPassword && u == null)
			return "-1";
		if (!forPassword && u != null)
			return "0";
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return "1";
	}

	private String register(Map<String, String> p) {
		String email = str(p, "email"), mobile = str(p, "mobile"), name = str(p, "truename"), pw = str(p, "password");
		if (!isEmail(email) || byEmail(email) != null)
			return "-1";
		if (!isPhone(mobile) || byMobile(mobile) != null)
			return "-2";
		if (!verified.contains(mobile) || name == null || pw == null || pw.length() < 6)
			return "0";
		verified.remove(mobile);
		codes.remove(mobile);
		User u = addUser(name, mobile, email, pw);
		u.company = String.valueOf(str(p, "company"));
		u.position = String.valueOf(str(p, "position"));
		return String.valueOf(u.uid);
	}

	/** A third-party identity (type "qq" or "sina" and its id) signs in, once as a new user. */
	private String otherLogin(String type, String id, String uname) throws JSONException {
		if (type == null || id == null)
			return new JSONObject().put("err", 0).toString();
		User u = null;
		for (User x : users.values())
			if ((type + ":" + id).equals(x.third))
				u = x;
		if (u == null) {
			u = addUser(uname == null ? type + id : uname, null, null, Long.toHexString(random.nextLong()));
			u.third = type + ":" + id;
			u.init = false;
		}
		return new JSONObject().put("err", 1).put("uid", u.uid).put("init", u.init ? 1 : 0).toString();
	}

	private String setUserinfo(User me, Map<String, String> p) {
		if (me == null)
			return "0";
		String email = str(p, "email"), mobile = str(p, "mobile"), isPublic = str(p, "is_public");
		if (email != null && (!isEmail(email) || (byEmail(email) != null && byEmail(email) != me)))
			return "-1";
		if (mobile != null && (!isPhone(mobile) || (byMobile(mobile) != null && byMobile(mobile) != me)))
			return "-2";
		if (str(p, "uname") != null)
			me.uname = str(p, "uname");
		if (str(p, "company") != null)
			me.company = str(p, "company");
		if (str(p, "position") != null)
			me.position = str(p, "position");
		if (email != null)
			me.email = email;
		if (mobile != null)
			me.mobile = mobile;
		if (isPublic != null)
			me.isPublic = "1".equals(isPublic) ? 1 : 0;
		me.init = true;
		return "1";
	}

	private JSONObject profile(User u, boolean contact) {
		try {
			JSONObject j = new JSONObject().put("uid", u.uid).put("uname", u.uname).put("company", u.company)
					.put("position", u.position).put("face", server.fileUrl(u.face));
			return j.put("email", contact && u.email != null ? u.email : "").put("mobile", contact && u.mobile != null ? u.mobile : "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void follow(int from, int to) {
		Follow f = new Follow();
		f.from = from;
		f.to = to;
		follows.add(f);
	}

	private Follow findFollow(int from, int to) {
		for (Follow f : follows)
			if (f.from == from && f.to == to)
				return f;
		return null;
	}

	private String shake(User me, int count) throws JSONException {
		if (me == null)
			return "0";
		long now = System.currentTimeMillis();
		me.shake = now;
		List<User> near = new ArrayList<User>();
		for (User u : users.values())
			if (u != me && u.shake > 0 && now - u.shake <= SHAKE_WINDOW * 1000L)
				near.add(u);
		if (near.isEmpty())
			return "0";
		near.sort(Comparator.comparingLong((User u) -> u.shake).reversed());
		JSONArray out = new JSONArray();
		for (User u : near.subList(0, count > 0 ? Math.min(count, near.size()) : near.size()))
			out.put(profile(u, false));
		return out.toString();
	}

	// ---- messages ----

	private Msg send(int from, int to, String content, long ctime) {
		Msg m = new Msg();
		m.id = nextMsg++;
		m.from = from;
		m.to = to;
		m.content = content;
		m.ctime = ctime;
		msgs.add(m);
		return m;
	}

	private JSONObject msg(Msg m) throws JSONException {
		return new JSONObject().put("message_id", m.id).put("from_uid", m.from).put("to_uid", m.to)
				.put("content", m.content).put("ctime", m.ctime);
	}

	private String dialogs(int uid, int page, int count) throws JSONException {
		Map<Integer, List<Msg>> threads = new LinkedHashMap<Integer, List<Msg>>();
		for (Msg m : msgs)
			if ((m.from == uid || m.to == uid) && !m.deleted.contains(uid))
				threads.computeIfAbsent(m.from == uid ? m.to : m.from, k -> new ArrayList<Msg>()).add(m);
		List<Object> rows = new ArrayList<Object>();
		for (Map.Entry<Integer, List<Msg>> t : threads.entrySet()) {
			User other = users.get(t.getKey());
			Msg last = t.getValue().get(t.getValue().size() - 1);
			int unread = 0;
			for (Msg m : t.getValue())
				if (m.to == uid && !m.read)
					unread++;
			rows.add(new JSONObject().put("other_uid", other.uid).put("other_uname", other.uname)
					.put("face", server.fileUrl(other.face)).put("content", last.content).put("time", last.ctime)
					.put("unread_num", unread));
		}
		rows.sort(Comparator.comparingLong((Object o) -> ((JSONObject) o).optLong("time")).reversed());
		return page(rows, page, count).toString();
	}

	/** The conversation with other, oldest first; page 1 holds the newest count messages. */
	private String dialogInfo(int uid, User other, int page, int count) throws JSONException {
		if (other == null || !users.containsKey(uid))
			return "null";
		List<Msg> all = new ArrayList<Msg>();
		for (Msg m : msgs)
			if (((m.from == uid && m.to == other.uid) || (m.from == other.uid && m.to == uid)) && !m.deleted.contains(uid))
				all.add(m);
		int end = all.size(), start = 0;
		if (count > 0) {
			end = Math.max(0, all.size() - (Math.max(page, 1) - 1) * count);
			start = Math.max(0, end - count);
		}
		JSONArray data = new JSONArray();
		for (Msg m : all.subList(start, end)) {
			if (m.to == uid)
				m.read = true;
			data.put(msg(m));
		}
		JSONObject who = new JSONObject().put("id", other.uid).put("uname", other.uname).put("face", server.fileUrl(other.face));
		return new JSONObject().put("user_message", who).put("data", data).toString();
	}

	// ---- events ----

	private List<Event> sorted() {
		List<Event> list = new ArrayList<Event>(events.values());
		list.sort(Comparator.comparingLong((Event e) -> e.sTime).thenComparingInt(e -> e.id));
		return list;
	}

	private String action(Event e, int uid) {
		if (uid == 0)
			return "";
		return e.owner == uid ? "admin" : e.joins.contains(uid) ? "joinIn" : e.follows.contains(uid) ? "attention" : "";
	}

	private JSONObject eventItem(Event e, int uid) throws JSONException {
		JSONObject j = new JSONObject().put("id", e.id).put("type", e.type).put("title", e.title)
				.put("cover", server.fileUrl(e.cover)).put("sTime", e.sTime).put("eTime", e.eTime).put("city", e.city)
				.put("address", e.address).put("attentionCount", e.follows.size()).put("joinCount", e.joins.size());
		return uid == 0 ? j : j.put("action", action(e, uid));
	}

	private JSONObject eventInfo(Event e, int uid) throws JSONException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String share = "我在爱活动发现了一个活动: " + e.title + ", " + f.format(new Date(e.sTime * 1000)) + " 在" + e.address + "举行。";
		User owner = users.get(e.owner);
		return eventItem(e, uid).put("action", action(e, uid)).put("contact", e.contact).put("description", e.description)
				.put("explain", e.explain).put("mapxy", e.mapxy).put("cost", e.cost).put("costExplain", e.costExplain)
				.put("uname", owner == null ? "" : owner.uname).put("is_survey", e.surveys.isEmpty() ? 0 : 1)
				.put("share", share).put("email_title", e.title).put("email_content", share + "\n\n" + e.description);
	}

	private String events(Map<String, String> p, int uid, long now) throws JSONException {
		String type = str(p, "type"), city = str(p, "city"), search = str(p, "search");
		int days = num(p, "date");
		boolean joined = "1".equals(str(p, "is_joinIn")), followed = "1".equals(str(p, "is_attention"));
		if ("0".equals(type))
			type = null;
		if (city != null && city.endsWith("市"))
			city = city.substring(0, city.length() - 1);
		List<Object> hits = new ArrayList<Object>();
		for (Event e : sorted()) {
			if (joined || followed) {
				if (!((joined && (e.joins.contains(uid) || e.owner == uid)) || (followed && e.follows.contains(uid))))
					continue;
			} else if (e.eTime < now)
				continue;
			if (type != null && !type.equals(String.valueOf(e.type)))
				continue;
			if (days > 0 && (e.eTime < now || e.sTime > now + days * 86400L))
				continue;
			if (city != null && !city.equals(e.city))
				continue;
			if (search != null && !(e.title.contains(search) || e.description.contains(search) || e.address.contains(search)))
				continue;
			hits.add(eventItem(e, uid));
		}
		int count = num(p, "count") > 0 ? num(p, "count") : 10;
		return new JSONObject().put("count", hits.size()).put("data", page(hits, Math.max(num(p, "page"), 1), count)).toString();
	}

	/** Join (follow false) or follow an event, or undo that; 1 done, 0 failed, -1 already, -2 own event. */
	private String eventAction(User me, Event e, boolean follow, boolean undo, long now) {
		if (me == null || e == null)
			return "0";
		if (e.owner == me.uid)
			return "-2";
		Set<Integer> set = follow ? e.follows : e.joins;
		if (undo)
			return set.remove(me.uid) ? "1" : "0";
		if (e.joins.contains(me.uid) || set.contains(me.uid))
			return "-1";
		if (e.eTime < now)
			return "0";
		set.add(me.uid);
		if (!follow)
			e.follows.remove(me.uid);
		return "1";
	}

	private String adEvents(long now) throws JSONException {
		JSONArray out = new JSONArray();
		for (Event e : sorted())
			if (e.ad && e.eTime >= now)
				out.put(new JSONObject().put("type", "0").put("link", String.valueOf(e.id)).put("title", e.title)
						.put("explain", e.city + " · " + e.address).put("picture", server.fileUrl(e.cover)));
		JSONArray ads = seed.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject a = ads.getJSONObject(i);
			out.put(new JSONObject().put("type", "1").put("link", "http://127.0.0.1:" + server.port() + a.getString("link"))
					.put("title", a.getString("title")).put("explain", a.getString("explain"))
					.put("picture", server.fileUrl("ad_" + (i + 1) + ".png")));
		}
		return out.toString();
	}

	private String surveyAnswer(User me, Survey v, Map<String, String> p) throws JSONException {
		if (me == null || v == null)
			return "0";
		if (v.answers.containsKey(me.uid))
			return "-1";
		JSONObject a = new JSONObject();
		for (String k : new String[] { "a", "b", "c", "d", "e" }) {
			int n = num(p, k);
			if (n < 1 || n > 4)
				return "0";
			a.put(k, n);
		}
		v.answers.put(me.uid, a.put("bz", String.valueOf(str(p, "bz"))));
		return "1";
	}

	/** The next joined or followed event starting within REMIND_HOURS, once per user and event. */
	private String remind(int uid, long now) throws JSONException {
		for (Event e : sorted())
			if ((e.joins.contains(uid) || e.follows.contains(uid)) && e.sTime > now
					&& e.sTime <= now + REMIND_HOURS * 3600L && e.pushed.add(uid))
				return new JSONObject().put("id", e.id).put("title", e.title + " 即将开始").toString();
		return "null";
	}

	// ---- buzz ----

	private void post(int uid, int event, String content, String pic, long ctime) {
		Post b = new Post();
		b.id = nextPost++;
		b.uid = uid;
		b.event = event;
		b.content = content;
		b.pic = pic;
		b.ctime = ctime;
		posts.add(b);
	}

	/** Buzz of an event (id) or else of the user uid, newest first, older than old_id or newer than new_id. */
	private String weibo(int uid, int event, int count, int oldId, int newId) throws JSONException {
		JSONObject people = new JSONObject();
		JSONArray out = new JSONArray();
		for (int i = posts.size() - 1; i >= 0 && (count <= 0 || out.length() < count); i--) {
			Post b = posts.get(i);
			if ((event != 0 ? b.event != event : b.uid != uid) || (oldId > 0 && b.id >= oldId) || (newId > 0 && b.id <= newId))
				continue;
			User u = users.get(b.uid);
			people.put(String.valueOf(u.uid), new JSONObject().put("uname", u.uname).put("face", server.fileUrl(u.face))
					.put("position", u.position).put("company", u.company));
			out.put(new JSONObject().put("weibo_id", b.id).put("uid", b.uid).put("id", b.event).put("content", b.content)
					.put("ctime", b.ctime).put("type", b.pic == null ? 0 : 1)
					.put("type_data", b.pic == null ? "" : server.fileUrl(b.pic)));
		}
		return new JSONObject().put("user", people).put("weibo", out).toString();
	}

	// ---- helpers ----

	private static JSONArray page(List<Object> all, int page, int count) {
		JSONArray out = new JSONArray();
		int from = count > 0 ? (Math.max(page, 1) - 1) * count : 0;
		for (int i = from; i < all.size() && (count <= 0 || i < from + count); i++)
			out.put(all.get(i));
		return out;
	}

	private User byMobile(String phone) {
		for (User u : users.values())
			if (phone != null && phone.equals(u.mobile))
				return u;
		return null;
	}

	private User byEmail(String email) {
		for (User u : users.values())
			if (email != null && email.equalsIgnoreCase(String.valueOf(u.email)))
				return u;
		return null;
	}

	static boolean isPhone(String s) {
		return s != null && s.matches("1[2-9][0-9]{9}");
	}

	static boolean isEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** A parameter, with "" and "null" (how a null map value may travel) read as absent. */
	static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null || v.isEmpty() || v.equals("null") ? null : v;
	}

	static int num(Map<String, String> p, String k) {
		try {
			return Integer.parseInt(str(p, k).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
