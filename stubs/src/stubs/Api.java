/*
 * Stand-in for the app's outside services (see StubServer): the JSON API. A batch is a JSON array
 * of {"method","params"}; the answer holds one {"result"} or {"error":{"code","message"}} per
 * command, up to and including the first error. Everything works on StubServer.data.
 */
package stubs;

import static stubs.StubServer.list;
import static stubs.StubServer.map;
import static stubs.StubServer.maps;
import static stubs.StubServer.num;
import static stubs.StubServer.obj;
import static stubs.StubServer.str;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Api {
    private static final long QUOTA = 100L * 1024 * 1024;

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final StubServer stub;
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, String> nonces = new LinkedHashMap<>();
    // state of the running batch
    private String session;
    private String user;
    private String object;
    private String focus;

    Api(StubServer stub) {
        this.stub = stub;
    }

    @SuppressWarnings("unchecked")
    String batch(String body) {
        List<Object> out = new ArrayList<>();
        session = null;
        user = null;
        object = null;
        focus = null;
        try {
            for (Object c : (List<Object>) Json.parse(body)) {
                Map<String, Object> command = (Map<String, Object>) c;
                Object params = command.get("params");
                try {
                    out.add(obj("result", call(str(command, "method"), params instanceof Map ? (Map<String, Object>) params : new LinkedHashMap<>())));
                } catch (Fail f) {
                    out.add(obj("error", obj("code", f.code, "message", f.getMessage())));
                    break;
                }
            }
        } catch (RuntimeException e) {
            out.add(obj("error", obj("code", 114, "message", "invalid request: " + e)));
        }
        return Json.write(out);
    }

    // ---- data lookups ----

    Map<String, Object> find(String listKey, String login) {
        for (Map<String, Object> m : maps(stub.data, listKey)) {
            if (str(m, "login").equalsIgnoreCase(login)) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> user(String login) {
        return login == null ? null : find("users", login);
    }

    private Map<String, Object> group(String login) {
        return login == null ? null : find("groups", login);
    }

    private static Map<String, Object> byId(List<Map<String, Object>> entries, String id) {
        for (Map<String, Object> e : entries) {
            if (str(e, "id").equals(id)) {
                return e;
            }
        }
        throw new Fail(111, "not found: " + id);
    }

    private boolean isMember(String login, String group) {
        Map<String, Object> u = user(login);
        return u != null && list(u, "groups").contains(group) || login.equals(str(group(group), "moderator"));
    }

    private List<String> members(String group) {
        List<String> result = new ArrayList<>();
        for (Map<String, Object> u : maps(stub.data, "users")) {
            if (isMember(str(u, "login"), group)) {
                result.add(str(u, "login"));
            }
        }
        return result;
    }

    // own login, a group of the user, or a student the user moderates
    private boolean mayAccess(String login) {
        Map<String, Object> other = user(login);
        return login.equals(user) || group(login) != null && isMember(user, login)
            || other != null && user.equals(str(other, "moderator"));
    }

    private Map<String, Object> userJson(String login) {
        Map<String, Object> u = user(login);
        boolean isGroup = u == null;
        if (isGroup) {
            u = group(login);
        }
        Map<String, Object> json = obj("login", str(u, "login"), "type", isGroup ? 1 : num(u, "type"),
            "fullname", isGroup ? str(u, "name") : str(u, "fullname"));
        for (String key : new String[] {"firstname", "lastname", "gender", "company", "notes", "firstlanguage", "languagesother"}) {
            json.put(key, u.get(key) == null ? "" : str(u, key));
        }
        json.put("image_url", stub.fileUrl("avatar.png"));
        json.put("is_group", isGroup);
        return json;
    }

    private Map<String, Object> information() {
        Map<String, Object> u = user(user);
        String moderator = str(u, "moderator");
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> g : maps(stub.data, "groups")) {
            if (isMember(user, str(g, "login"))) {
                groups.add(obj("login", str(g, "login"), "name", str(g, "name")));
            }
        }
        return obj("user", userJson(user), "moderator", user(moderator) == null ? null
            : obj("login", moderator, "name", str(user(moderator), "fullname")), "groups", groups);
    }

    private Map<String, Object> quota(long used) {
        return obj("used", used, "total", QUOTA);
    }

    private long size(Map<String, Object> entry) {
        byte[] b = stub.blobs.get(str(entry, "token"));
        return b == null ? 0 : b.length;
    }

    // a session file: a blob whose token is also its id
    private String sessionFile(String name, byte[] bytes) {
        String id = "sf" + StubServer.hex(8);
        stub.blobs.put(id, bytes);
        map(stub.data, "session_files").put(id, obj("name", name, "owner", user));
        return id;
    }

    // idOrUrl may be the id or a URL that ends with it
    @SuppressWarnings("unchecked")
    private Map<String, Object> takeSessionFile(String idOrUrl) {
        String id = idOrUrl.substring(idOrUrl.lastIndexOf('/') + 1);
        Object sf = map(stub.data, "session_files").get(id);
        if (sf == null) {
            throw new Fail(111, "session file not found: " + idOrUrl);
        }
        // a copy of the content under a new token
        String token = "b" + StubServer.hex(8);
        stub.blobs.put(token, stub.blobs.get(id));
        return obj("id", stub.newId(), "name", str((Map<String, Object>) sf, "name"), "token", token);
    }

    private Map<String, Object> export(Map<String, Object> fileEntry) {
        String id = sessionFile(str(fileEntry, "name"), stub.blobs.get(str(fileEntry, "token")));
        return obj("id", id, "url", stub.fileUrl(id));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String text(Map<String, Object> p, String key) {
        return p.get(key) == null ? "" : str(p, key);
    }

    // ---- commands ----

    private Object call(String method, Map<String, Object> p) {
        if ("login".equals(method)) {
            return login(p);
        }
        if ("get_nonce".equals(method)) {
            String id = "n" + stub.newId();
            nonces.put(id, StubServer.hex(16));
            return obj("nonce_id", id, "nonce", nonces.get(id));
        }
        if ("set_session".equals(method)) {
            String login = sessions.get(str(p, "session_id"));
            if (login == null) {
                throw new Fail(100, "not logged in");
            }
            session = str(p, "session_id");
            user = login;
            object = null;
            return obj();
        }
        if (user == null) {
            throw new Fail(100, "not logged in");
        }
        switch (method) {
            case "set_focus": return setFocus(str(p, "object"), p.get("login") == null ? user : str(p, "login"));
            case "get_information":
            case "reload": return information();
            case "logout":
                sessions.remove(session);
                user = null;
                return obj();
            default: return focused(object + "." + method, method, p);
        }
    }

    private Object login(Map<String, Object> p) {
        Map<String, Object> u = user(str(p, "login"));
        if (u == null) {
            throw new Fail(107, "login invalid");
        }
        boolean ok = false;
        if (p.containsKey("hash")) {
            // hash = sha1(nonce + salt + trust token), lowercase hex
            String nonce = nonces.remove(str(p, "nonce_id"));
            for (Object trust : list(u, "trusts")) {
                ok |= nonce != null && StubServer.sha1((nonce + text(p, "salt") + trust).getBytes(StandardCharsets.UTF_8)).equals(str(p, "hash"));
            }
        } else {
            ok = str(u, "password").equals(str(p, "password"));
        }
        if (!ok) {
            throw new Fail(108, "wrong password or token");
        }
        session = StubServer.hex(16);
        user = str(u, "login");
        object = null;
        sessions.put(session, user);
        return obj("session_id", session, "login", user);
    }

    private Object setFocus(String o, String login) {
        if ("member".equals(o) || "forum".equals(o) || "members".equals(o)) {
            // the course code 0000 is how the app leaves its course
            if (group(login) == null && !("member".equals(o) && login.startsWith("0000@"))) {
                throw new Fail(110, "group not found");
            }
            if (!"member".equals(o) && !mayAccess(login)) {
                throw new Fail(102, "access denied");
            }
        } else if ("files".equals(o) || "profile".equals(o)) {
            if (user(login) == null && group(login) == null) {
                throw new Fail(110, "not found");
            }
            if (!mayAccess(login)) {
                throw new Fail(102, "access denied");
            }
        } else if (!login.equalsIgnoreCase(user)) {
            throw new Fail(102, "access denied");
        }
        object = o;
        focus = login;
        return obj();
    }

    private Object focused(String key, String method, Map<String, Object> p) {
        Map<String, Object> me = user(user);
        switch (key) {
            // trusts and settings
            case "trusts.register_master":
                String trust = StubServer.hex(20);
                list(me, "trusts").add(trust);
                return obj("trust", trust);
            case "trusts.change_password":
                me.put("password", str(p, "password"));
                return obj();
            case "trusts.get_url_for_autologin":
                return obj("url", stub.base + "/autologin?login=" + StubServer.enc(user) + "&target=" + StubServer.enc(text(p, "target_url_path")));
            case "settings.register_service":
                me.put("push_token", str(p, "token"));
                return obj();
            case "settings.unregister_service":
                me.remove("push_token");
                return obj();
            case "member.join":
                if (focus.startsWith("0000@")) {
                    list(me, "groups").clear();
                    me.remove("moderator");
                    return obj();
                }
                if (!list(me, "groups").contains(focus)) {
                    list(me, "groups").add(focus);
                }
                if (str(group(focus), "moderator") != null) {
                    me.put("moderator", str(group(focus), "moderator"));
                }
                return obj();
            // profiles
            case "profile.get_profile":
                return obj("user", userJson(focus));
            case "messenger.get_profile":
                if (user(str(p, "login")) == null) {
                    throw new Fail(110, "user not found");
                }
                return obj("user", userJson(str(p, "login")));
            case "profile.set_profile":
                Map<String, Object> u = user(focus);
                for (String k : new String[] {"fullname", "firstname", "lastname", "gender", "company", "firstlanguage", "languagesother", "notes"}) {
                    if (p.containsKey(k)) {
                        u.put(k, str(p, k));
                    }
                }
                return obj("user", userJson(focus));
            default:
                return messengerAndMail(key, method, p);
        }
    }

    // ---- messenger ----

    private Set<String> contacts() {
        Set<String> result = new LinkedHashSet<>();
        if (user(str(user(user), "moderator")) != null) {
            result.add(str(user(user), "moderator"));
        }
        for (Map<String, Object> u : maps(stub.data, "users")) {
            if (user.equals(str(u, "moderator"))) {
                result.add(str(u, "login"));
            }
        }
        for (Map<String, Object> g : maps(stub.data, "groups")) {
            if (isMember(user, str(g, "login"))) {
                result.add(str(g, "login"));
                result.addAll(members(str(g, "login")));
            }
        }
        result.remove(user);
        return result;
    }

    private List<String> recipients(Map<String, Object> message) {
        String to = str(message, "to");
        List<String> result = group(to) != null ? members(to) : new ArrayList<>(List.of(to));
        result.remove(str(message, "from"));
        return result;
    }

    private Map<String, Object> messageJson(Map<String, Object> m) {
        Map<String, Object> json = obj("id", num(m, "id"), "from", str(m, "from"), "to", str(m, "to"), "text", str(m, "text"), "time", num(m, "time"));
        if (m.get("token") != null) {
            json.put("file_name", str(m, "file_name"));
            json.put("import_session_file", stub.fileUrl(str(m, "token")));
        }
        return json;
    }

    private Object messengerAndMail(String key, String method, Map<String, Object> p) {
        List<Map<String, Object>> messages = maps(stub.data, "messages");
        List<Object> out = new ArrayList<>();
        switch (key) {
            case "messenger.get_users":
                for (String login : contacts()) {
                    out.add(userJson(login));
                }
                return obj("users", out);
            case "messenger.read_quick_messages":
                for (Map<String, Object> m : messages) {
                    if (recipients(m).contains(user) && !list(m, "delivered").contains(user)) {
                        list(m, "delivered").add(user);
                        out.add(messageJson(m));
                    }
                }
                return obj("messages", out);
            case "messenger.get_history":
                for (Map<String, Object> m : messages) {
                    if (num(m, "id") >= num(p, "start_id") && (user.equals(str(m, "from")) || recipients(m).contains(user))) {
                        out.add(messageJson(m));
                    }
                }
                return obj("messages", out);
            case "messenger.send_quick_message":
            case "members.send_quick_message":
                String to = "members".equals(object) ? focus : str(p, "login");
                if (to == null || user(to) == null && group(to) == null) {
                    throw new Fail(111, "recipient not found");
                }
                long id = 1;
                for (Map<String, Object> m : messages) {
                    id = Math.max(id, num(m, "id") + 1);
                }
                Map<String, Object> m = obj("id", id, "from", user, "to", to, "text", text(p, "text"), "time", now());
                if (p.get("import_session_file") != null) {
                    Map<String, Object> file = takeSessionFile(str(p, "import_session_file"));
                    m.put("file_name", file.get("name"));
                    m.put("token", file.get("token"));
                }
                messages.add(m);
                return obj("message", messageJson(m));
            default:
                return mailboxCommand(key, method, p);
        }
    }

    // ---- mailbox ----

    Map<String, Object> mailbox(String login) {
        Map<String, Object> box = map(map(stub.data, "mail"), login);
        if (!box.containsKey("folders")) {
            box.put("folders", new ArrayList<>(List.of(obj("id", "INBOX", "name", "Inbox"), obj("id", "SENT", "name", "Sent"))));
        }
        return box;
    }

    private Map<String, Object> mailJson(Map<String, Object> m) {
        long size = str(m, "body").length();
        for (Map<String, Object> a : maps(m, "attachments")) {
            size += size(a);
        }
        return obj("id", str(m, "id"), "folder", str(m, "folder"), "from", str(m, "from"), "to", str(m, "to"),
            "subject", str(m, "subject"), "date", num(m, "date"), "unread", num(m, "unread") != 0, "size", size);
    }

    private Map<String, Object> mail(Map<String, Object> p) {
        for (Map<String, Object> m : maps(mailbox(user), "messages")) {
            if (str(m, "folder").equals(str(p, "folder_id")) && str(m, "id").equals(str(p, "message_id"))) {
                return m;
            }
        }
        throw new Fail(111, "message not found");
    }

    private Object mailboxCommand(String key, String method, Map<String, Object> p) {
        List<Map<String, Object>> mails = maps(mailbox(user), "messages");
        List<Object> out = new ArrayList<>();
        long unread = 0;
        long used = 0;
        for (Map<String, Object> m : mails) {
            unread += num(m, "unread") != 0 ? 1 : 0;
            used += (long) mailJson(m).get("size");
        }
        switch (key) {
            case "mailbox.get_folders":
                for (Map<String, Object> f : maps(mailbox(user), "folders")) {
                    long count = 0;
                    for (Map<String, Object> m : mails) {
                        count += str(m, "folder").equals(str(f, "id")) && num(m, "unread") != 0 ? 1 : 0;
                    }
                    out.add(obj("id", str(f, "id"), "name", str(f, "name"), "unread", count));
                }
                return obj("folders", out);
            case "mailbox.get_state":
                return obj("unread", unread, "quota", quota(used));
            case "mailbox.get_messages":
                for (Map<String, Object> m : mails) {
                    if (str(m, "folder").equals(str(p, "folder_id"))) {
                        out.add(mailJson(m));
                    }
                }
                return obj("messages", out);
            case "mailbox.read_message":
                Map<String, Object> mail = mail(p);
                mail.put("unread", false);
                Map<String, Object> json = mailJson(mail);
                json.put("body", str(mail, "body"));
                for (Map<String, Object> a : maps(mail, "attachments")) {
                    out.add(obj("id", str(a, "id"), "name", str(a, "name"), "size", size(a)));
                }
                json.put("attachments", out);
                return obj("message", json);
            case "mailbox.send_mail":
                // delivered to every known address in "to"; others leave only the sent copy
                Matcher matcher = Pattern.compile("[^\\s<>,;\"]+@[^\\s<>,;\"]+").matcher(text(p, "to"));
                List<String> to = new ArrayList<>();
                while (matcher.find()) {
                    to.add(matcher.group());
                }
                if (to.isEmpty()) {
                    throw new Fail(111, "no valid recipient");
                }
                List<Object> attachments = new ArrayList<>();
                if (p.get("import_session_files") instanceof List) {
                    for (Object sf : list(p, "import_session_files")) {
                        attachments.add(takeSessionFile(String.valueOf(sf)));
                    }
                }
                to.add(0, user);
                for (int i = 0; i < to.size(); i++) {
                    String login = to.get(i);
                    if (user(login) != null) {
                        boolean sent = i == 0;
                        maps(mailbox(login), "messages").add(obj("id", stub.newId(), "folder", sent ? "SENT" : "INBOX",
                            "from", user, "to", text(p, "to"), "subject", text(p, "subject"), "date", now(), "unread", !sent,
                            "body", text(p, "body_plain"), "attachments", attachments));
                    }
                }
                return obj();
            case "mailbox.export_session_file":
                return export(byId(maps(mail(p), "attachments"), str(p, "file_id")));
            default:
                return files(key, method, p);
        }
    }

    // ---- files and session files ----

    private void deleteTree(List<Map<String, Object>> entries, String id, String parentKey) {
        for (Map<String, Object> e : new ArrayList<>(entries)) {
            if (id.equals(str(e, parentKey))) {
                deleteTree(entries, str(e, "id"), parentKey);
            }
        }
        entries.remove(byId(entries, id));
    }

    private Object files(String key, String method, Map<String, Object> p) {
        List<Map<String, Object>> tree = maps(map(stub.data, "files"), focus == null ? user : focus);
        List<Object> out = new ArrayList<>();
        if ("files".equals(object) && method.startsWith("delete_")) {
            deleteTree(tree, str(p, "id"), "folder");
            return obj("id", str(p, "id"));
        }
        switch (key) {
            case "files.get_entries":
                String folder = text(p, "folder_id");
                for (Map<String, Object> e : tree) {
                    boolean isFolder = "folder".equals(str(e, "type"));
                    if (text(e, "folder").equals(folder) && (p.get("get_folders") == null || num(p, isFolder ? "get_folders" : "get_files") != 0)) {
                        out.add(obj("id", str(e, "id"), "name", str(e, "name"), "type", isFolder ? "folder" : "file",
                            "size", size(e), "modified", num(e, "modified"), "folder_id", text(e, "folder"),
                            "description", text(e, "description")));
                    }
                }
                return obj("entries", out);
            case "files.get_state":
                long used = 0;
                for (Map<String, Object> e : tree) {
                    used += size(e);
                }
                return obj("quota", quota(used));
            case "files.add_folder":
                if (!text(p, "folder_id").isEmpty()) {
                    byId(tree, str(p, "folder_id"));
                }
                Map<String, Object> added = obj("id", stub.newId(), "folder", text(p, "folder_id"), "name", text(p, "name"),
                    "type", "folder", "description", text(p, "description"), "modified", now());
                tree.add(added);
                return obj("id", added.get("id"));
            case "files.set_folder":
            case "files.set_file":
                Map<String, Object> entry = byId(tree, str(p, "id"));
                for (String k : new String[] {"name", "description"}) {
                    if (p.containsKey(k)) {
                        entry.put(k, str(p, k));
                    }
                }
                if (p.containsKey("folder_id")) {
                    entry.put("folder", text(p, "folder_id"));
                }
                entry.put("modified", now());
                return obj("id", str(entry, "id"));
            case "files.get_file_download_url":
                return obj("url", stub.fileUrl(str(byId(tree, str(p, "id")), "token")));
            case "files.import_session_file":
                Map<String, Object> file = takeSessionFile(str(p, "id"));
                file.put("folder", text(p, "folder_id"));
                file.put("type", "file");
                file.put("description", text(p, "description"));
                file.put("modified", now());
                tree.add(file);
                return obj("id", file.get("id"));
            case "files.export_session_file":
                return export(byId(tree, str(p, "id")));
            case "session_files.get_file_upload_url":
                String id = sessionFile(text(p, "name"), new byte[0]);
                return obj("id", id, "url", stub.fileUrl(id));
            case "session_files.add_file":
                return obj("id", sessionFile(text(p, "name"), text(p, "data").getBytes(StandardCharsets.UTF_8)));
            case "session_files.append_file":
                String sf = str(p, "id");
                if (!map(stub.data, "session_files").containsKey(sf)) {
                    throw new Fail(111, "session file not found");
                }
                byte[] old = stub.blobs.get(sf);
                byte[] more = text(p, "data").getBytes(StandardCharsets.UTF_8);
                byte[] joined = Arrays.copyOf(old, old.length + more.length);
                System.arraycopy(more, 0, joined, old.length, more.length);
                stub.blobs.put(sf, joined);
                return obj("id", sf);
            default:
                return notesAndForum(key, p);
        }
    }

    // ---- notes and forum ----

    private static Map<String, Object> noteJson(Map<String, Object> n) {
        return obj("id", str(n, "id"), "title", text(n, "title"), "text", text(n, "text"), "created", num(n, "created"), "modified", num(n, "modified"));
    }

    private static String parent(Map<String, Object> map) {
        String parent = text(map, "parent_id");
        return parent.isEmpty() ? "0" : parent;
    }

    private Object notesAndForum(String key, Map<String, Object> p) {
        List<Map<String, Object>> notes = maps(map(stub.data, "notes"), user);
        List<Map<String, Object>> forum = maps(map(stub.data, "forum"), String.valueOf(focus));
        List<Object> out = new ArrayList<>();
        switch (key) {
            case "notes.get_entries":
                for (Map<String, Object> n : notes) {
                    out.add(noteJson(n));
                }
                return obj("entries", out);
            case "notes.add_entry":
                Map<String, Object> note = obj("id", stub.newId(), "title", text(p, "title"), "text", text(p, "text"), "created", now(), "modified", now());
                notes.add(note);
                return obj("entry", noteJson(note));
            case "notes.set_entry":
                Map<String, Object> changed = byId(notes, str(p, "id"));
                changed.put("title", text(p, "title"));
                changed.put("text", text(p, "text"));
                changed.put("modified", now());
                return obj("entry", noteJson(changed));
            case "notes.delete_entry":
                notes.remove(byId(notes, str(p, "id")));
                return obj();
            case "forum.get_entries":
                for (Map<String, Object> e : forum) {
                    if (parent(e).equals(parent(p))) {
                        long replies = 0;
                        for (Map<String, Object> r : forum) {
                            replies += parent(r).equals(str(e, "id")) ? 1 : 0;
                        }
                        List<Object> files = new ArrayList<>();
                        for (Map<String, Object> f : maps(e, "files")) {
                            files.add(obj("id", str(f, "id"), "name", str(f, "name"), "size", size(f)));
                        }
                        out.add(obj("id", str(e, "id"), "parent_id", parent(e), "title", text(e, "title"), "text", text(e, "text"),
                            "from", str(e, "from"), "fullname", str(user(str(e, "from")), "fullname"), "date", num(e, "date"),
                            "icon", e.get("icon"), "reply_notification_me", num(e, "reply_notification_me"), "replies", replies, "files", files));
                    }
                }
                return obj("entries", out);
            case "forum.add_entry":
                if (!"0".equals(parent(p))) {
                    byId(forum, parent(p));
                }
                List<Object> files = new ArrayList<>();
                if (p.get("import_session_files") instanceof List) {
                    for (Object sf : list(p, "import_session_files")) {
                        files.add(takeSessionFile(String.valueOf(sf)));
                    }
                }
                Map<String, Object> entry = obj("id", stub.newId(), "parent_id", parent(p), "title", text(p, "title"), "text", text(p, "text"),
                    "from", user, "date", now(), "icon", p.get("icon"), "reply_notification_me", num(p, "reply_notification_me"), "files", files);
                forum.add(entry);
                return obj("id", entry.get("id"));
            case "forum.delete_entry":
                Map<String, Object> gone = byId(forum, str(p, "id"));
                if (!user.equals(str(gone, "from")) && !user.equals(str(group(focus), "moderator"))) {
                    throw new Fail(102, "access denied");
                }
                deleteTree(forum, str(gone, "id"), "parent_id");
                return obj();
            case "forum.get_state":
                long used = 0;
                for (Map<String, Object> e : forum) {
                    for (Map<String, Object> f : maps(e, "files")) {
                        used += size(f);
                    }
                }
                return obj("quota", quota(used));
            case "forum.export_session_file":
                return export(byId(maps(byId(forum, str(p, "id")), "files"), str(p, "file_id")));
            default:
                throw new Fail(113, "unknown method " + key);
        }
    }
}
