package com.beltatra.standin;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.standin.StandInServer.Reply;
import com.beltatra.standin.StandInState.Session;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The plain (not enciphered) file paths of the stand-in server: uploads through
 * /OSS/GetUploadUrl and the address it hands out, signed downloads of what was uploaded, app icons,
 * zips and pages under /apps, the file preview page and the update APK. Each runs with the state
 * locked.
 */
final class FileHandlers {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInState state;

    FileHandlers(StandInState state) {
        this.state = state;
    }

    /** The answer to a file path, or null when the path is not one of these. */
    Reply handle(String method, String path, Map<String, String> q, byte[] body) {
        if (path.equals("/OSS/GetUploadUrl")) {
            return uploadUrl(q);
        } else if (path.equals("/OSS/Upload")) {
            return upload(method, q, body);
        } else if (path.equals("/OSS/Download")) {
            String key = q.get("key");
            return key == null || !signed(q, baseName(key)) ? Reply.status(403) : file(key);
        } else if (path.startsWith("/apps/")) {
            return app(path.substring("/apps/".length()), q);
        } else if (path.equals("/preview")) {
            return preview(q);
        } else if (path.startsWith("/update/") && path.endsWith(".apk")) {
            return apk();
        }
        return null;
    }

    // ---------------------------------------------------------------- uploads

    /**
     * type 0 stores the file under fileName as key, type 1 (an avatar) under users/<uid>/<fileName>.
     * The request is signed: md5 = md5hex("tokenId+tokenKey+<file name>+fileMD5+guid"), where the
     * file name is fileName after its last slash (FileUtils.getFileName) and fileMD5 the base64 MD5
     * of the content. A file already stored with that content answers Rapid.
     */
    private Reply uploadUrl(Map<String, String> q) {
        Session s = q.get("tokenID") == null ? null : state.sessions.get(q.get("tokenID"));
        String fileName = q.get("fileName");
        // the client's HTTP library sends the query decoded again, so a '+' of the base64 arrives as a space
        String fileMd5 = q.get("fileMD5") == null ? null : q.get("fileMD5").replace(' ', '+');
        if (s == null || fileName == null || fileMd5 == null || q.get("guid") == null || q.get("md5") == null) {
            return Reply.status(403);
        }
        int slash = fileName.lastIndexOf('/');
        String signedName = slash >= 0 && fileName.lastIndexOf('.') >= 0 ? fileName.substring(slash + 1) : fileName;
        String expected = StandInState.md5(s.tokenId + "+" + s.tokenKey + "+" + signedName + "+" + fileMd5 + "+" + q.get("guid"));
        if (!expected.equalsIgnoreCase(q.get("md5"))) {
            return Reply.status(403);
        }
        String key = "1".equals(q.get("type")) ? "users/" + s.uid + "/" + fileName : fileName;
        JSONObject result = new JSONObject(true);
        byte[] stored = state.files.get(key);
        if (stored != null && base64Md5(stored).equals(fileMd5)) {
            result.put("Rapid", 1);
            return Reply.json(result);
        }
        JSONObject headers = new JSONObject(true);
        headers.put("Content-Type", "application/octet-stream");
        result.put("Url", StandInServer.URL + "/OSS/Upload?ticket=" + ticket(key));
        result.put("Method", "PUT");
        result.put("Headers", headers);
        return Reply.json(result);
    }

    /** An upload address for the file key, good for one upload. */
    String ticket(String key) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String ticket = hex(bytes);
        state.uploadTickets.put(ticket, key);
        return ticket;
    }

    /** The raw bytes to an address that GetUploadUrl or /file/get_upload_url handed out. */
    private Reply upload(String method, Map<String, String> q, byte[] body) {
        String key = q.get("ticket") == null ? null : state.uploadTickets.remove(q.get("ticket"));
        if (key == null || !(method.equals("PUT") || method.equals("POST"))) {
            return Reply.status(403);
        }
        state.files.put(key, body);
        if (StandInServer.LOG) {
            System.out.println("[standin] stored " + key + " (" + body.length + " bytes)");
        }
        return Reply.status(200);
    }

    // ---------------------------------------------------------------- downloads

    /**
     * A download address signed by LoginInformation.signUrlWithGuid: tokenID, guid and
     * md5 = md5hex("tokenId+tokenKey+<file name>+guid").
     */
    private boolean signed(Map<String, String> q, String fileName) {
        Session s = q.get("tokenID") == null ? null : state.sessions.get(q.get("tokenID"));
        return s != null && q.get("guid") != null
                && StandInState.md5(s.tokenId + "+" + s.tokenKey + "+" + fileName + "+" + q.get("guid")).equalsIgnoreCase(q.get("md5"));
    }

    Reply file(String key) {
        byte[] bytes = state.files.get(key);
        return bytes == null ? Reply.status(404) : new Reply(200, contentType(key), bytes);
    }

    private static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (n.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- apps

    /**
     * <id>/icon.png (signed with "icon.png"), <id>/mobile/<zip> (signed with the zip's name: a zip
     * holding the app's index.html), verify.html of apps 196 and 197, and any other
     * <id>/<page>.html: the app's page itself, for apps whose Url points here.
     */
    private Reply app(String rest, Map<String, String> q) {
        int slash = rest.indexOf('/');
        JSONObject app = null;
        try {
            app = slash < 0 ? null : state.findApp(Long.parseLong(rest.substring(0, slash)));
        } catch (NumberFormatException e) {
            // not an app id
        }
        if (app == null) {
            return Reply.status(404);
        }
        String file = rest.substring(slash + 1);
        if (file.equals("icon.png")) {
            return signed(q, "icon.png") ? new Reply(200, "image/png", icon(app)) : Reply.status(403);
        } else if (file.startsWith("mobile/") && file.endsWith(".zip")) {
            return signed(q, baseName(file)) ? new Reply(200, "application/zip", zip("index.html", page(app))) : Reply.status(403);
        } else if (file.equals("verify.html") && (app.getLongValue("ID") == 196 || app.getLongValue("ID") == 197)) {
            return verifyPage(app.getLongValue("ID") == 196, q);
        } else if (file.endsWith(".html")) {
            return new Reply(200, "text/html; charset=utf-8", page(app));
        }
        return Reply.status(404);
    }

    private static byte[] page(JSONObject app) {
        String name = html(app.getString("Name"));
        String title = app.getString("Title") == null || app.getString("Title").length() == 0 ? name : html(app.getString("Title"));
        return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head>\n<body><h1>" + name + "</h1><p>" + title + "</p></body></html>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The verify page of app 197 (the user of ?openid=) or 196 (the team of ?teamid=): the name and
     * one button, which takes the app's token through the page bridge's tryLogin and posts it with
     * the id to /verify (ApiHandlers), which makes the friendship or adds the user to the team.
     */
    private Reply verifyPage(boolean team, Map<String, String> q) {
        String key = team ? "teamid" : "openid";
        String id = q.get(key) == null ? "" : q.get(key);
        String name = null;
        if (team) {
            StandInState.Team t = id.matches("\\d+") ? state.teams.get(Long.parseLong(id)) : null;
            name = t == null ? null : t.name;
        } else {
            JSONObject user = state.userByOpenId(id);
            name = user == null ? null : user.getString("DisplayName");
        }
        if (name == null) {
            return Reply.status(404);
        }
        String action = team ? "加入群组" : "加为好友";
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + action + "</title></head>\n<body><h1>" + html(name) + "</h1>\n"
                + "<form id=\"verify\" method=\"post\" action=\"/verify\"><input type=\"hidden\" name=\"" + key + "\" value=\"" + html(id) + "\">"
                + "<input type=\"hidden\" name=\"Token\"></form>\n"
                + "<button onclick=\"WebViewJavascriptBridge.send(JSON.stringify({name: 'tryLogin', data: {}}), 1)\">" + action + "</button>\n"
                + "<script>var _Bridge = {sendBack: function (id, r) { var f = document.getElementById('verify');"
                + " if (r.result.result == 1) { f.Token.value = r.result.Token; f.submit(); } else { alert('请先登录'); } }};</script>\n"
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A square in a colour of the app's own. */
    private static byte[] icon(JSONObject app) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((app.getLongValue("ID") * 0.37f) % 1f, 0.55f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] zip(String name, byte[] content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- preview and update

    /** FilePreviewUrl: a page naming the file, with a link to its download address. */
    private static Reply preview(Map<String, String> q) {
        String src = q.get("src") == null ? "" : q.get("src");
        String name = q.get("name") == null ? "" : q.get("name");
        byte[] page = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(name) + "</title></head>\n"
                + "<body><p>" + html(name) + "</p><a href=\"" + html(src) + "\">下载</a></body></html>\n").getBytes(StandardCharsets.UTF_8);
        return new Reply(200, "text/html; charset=utf-8", page);
    }

    /** The APK that the update JSON names: a small archive carrying its version. */
    private Reply apk() {
        byte[] apk = zip("version.txt", String.valueOf(state.update.getString("ver")).getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "application/vnd.android.package-archive", apk);
    }

    // ---------------------------------------------------------------- helpers

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String base64Md5(byte[] bytes) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
