/*
 * Stands in for the <root>Api/... methods of the app's company file server (see StubServer.java):
 * Setting/GetVersionAndroid, User/*, and the File/* methods for folders, files, upload, download,
 * preview, teams, sharing and e-mailed links, answering in the shapes and codes the app parses.
 * Paths are relative and '/'-separated, "" being the root of the caller's storage, or of the team
 * named by TeamGuid. Every method runs under the server's lock.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

import static stubserver.StubServer.message;
import static stubserver.StubServer.str;

class Api {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");

    private final StubServer server;

    Api(StubServer pServer) {
        server = pServer;
    }

    /** The reply (a JsonElement, or a String sent as it is), or null for an unknown method. */
    Object call(String method, Req r) throws IOException {
        switch (method) {
            case "setting/getversionandroid": return version();
            case "user/getauth": return userInfo(r.me, true);
            case "user/passwordchange": return passwordChange(r);
            case "user/imageupdate": return imageUpdate(r);
            case "user/getuserlistenable": return users(r);
            case "file/localfileandfolderlist": return list(r, false);
            case "file/localfolderlist": return list(r, true);
            case "file/searchfileandfolder": return search(r);
            case "file/createfolder": return createFolder(r);
            case "file/renamefile": return rename(r, false);
            case "file/renamefolder": return rename(r, true);
            case "file/deletefile": return delete(r, false);
            case "file/deletefolder": return delete(r, true);
            case "file/copyfile": return copyOrMove(r, false, false);
            case "file/copyfolder": return copyOrMove(r, true, false);
            case "file/movefile": return copyOrMove(r, false, true);
            case "file/movefolder": return copyOrMove(r, true, true);
            case "file/fileupload": return upload(r);
            case "file/filedownload": return download(r, false);
            case "file/filepreview": return download(r, true);
            case "file/getteamlist": return teamList(r);
            case "file/createteam": return createTeam(r);
            case "file/renameteam": return renameTeam(r);
            case "file/deleteteam": return deleteTeam(r);
            case "file/addteamuser": return teamUser(r, true);
            case "file/deleteteamuser": return teamUser(r, false);
            case "file/teampermissionlist": return teamMembers(r);
            case "file/sharedfile": return shareWithUser(r, false);
            case "file/sharedfolder": return shareWithUser(r, true);
            case "file/sharedteamfile": return shareWithTeam(r, false);
            case "file/sharedteamfolder": return shareWithTeam(r, true);
            case "file/sendemailfile": return sendEmail(r);
            case "file/getfilesharedlist": return sharedList(r);
            case "file/sharedfiledelete": return deleteLink(r);
            default: return null;
        }
    }

    private static JsonObject ok() {
        return message(0);
    }

    // ---- settings and users ------------------------------------------------------------------

    /** A bare integer: <data>/version.txt, else 3 (the version the app has built in). */
    private String version() throws IOException {
        Path f = server.data.resolve("version.txt");
        if (Files.exists(f)) {
            String v = new String(Files.readAllBytes(f), "UTF-8").trim();
            if (v.matches("\\d+")) {
                return v;
            }
        }
        return "3";
    }

    /** User/GetAuth: UserName, NameSurName, Efor and the profile picture as Base64 in Image. */
    private JsonObject userInfo(JsonObject account, boolean withImage) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("UserName", str(account, "UserName"));
        o.addProperty("NameSurName", (str(account, "Name") + " " + str(account, "Surname")).trim());
        if (!str(account, "Efor").isEmpty()) {
            o.addProperty("Efor", str(account, "Efor"));
        }
        if (withImage && !str(account, "Image").isEmpty() && Files.isRegularFile(server.data.resolve(str(account, "Image")))) {
            o.addProperty("Image", Base64.getEncoder().encodeToString(Files.readAllBytes(server.data.resolve(str(account, "Image")))));
        }
        return o;
    }

    private JsonObject passwordChange(Req r) throws IOException {
        String oldPassword = r.param("OldPassword"), newPassword = r.param("NewPassword"), confirm = r.param("ConfirmPassword");
        if (oldPassword.isEmpty()) throw new Fail(4);
        if (newPassword.isEmpty()) throw new Fail(5);
        if (confirm.isEmpty()) throw new Fail(6);
        if (!newPassword.equals(confirm)) throw new Fail(7);
        if (!oldPassword.equals(str(r.me, "Password"))) throw new Fail(8);
        r.me.addProperty("Password", newPassword);
        server.save("accounts.json", server.accounts);
        return ok();
    }

    /** Stores the Base64 picture (line breaks and a data: prefix allowed) as the user's profile.png. */
    private JsonObject imageUpdate(Req r) throws IOException {
        String image = r.param("Image").trim();
        if (image.startsWith("data:")) {
            image = image.substring(image.indexOf(',') + 1);
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) throw new Fail(9);
        Path f = userDir(r.company(), r.user()).resolve("profile.png");
        Files.write(f, bytes);
        r.me.addProperty("Image", server.data.relativize(f).toString().replace('\\', '/'));
        server.save("accounts.json", server.accounts);
        return ok();
    }

    /** The other enabled accounts of the caller's company. */
    private JsonArray users(Req r) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement e : server.accounts) {
            JsonObject account = e.getAsJsonObject();
            if (StubServer.enabled(account) && str(account, "Company").equals(r.company()) && !str(account, "UserName").equals(r.user())) {
                out.add(userInfo(account, false));
            }
        }
        return out;
    }

    // ---- storage -------------------------------------------------------------------------------

    private Path userDir(String company, String user) throws IOException {
        return Files.createDirectories(server.data.resolve("users").resolve(company).resolve(user));
    }

    private Path userRoot(String company, String user) throws IOException {
        return Files.createDirectories(userDir(company, user).resolve("files"));
    }

    private Path teamRoot(JsonObject team) throws IOException {
        return Files.createDirectories(server.data.resolve("teams").resolve(str(team, "Guid")).resolve("files"));
    }

    /** The caller's storage, or the team's when TeamGuid is set (else code notMember). */
    private Path storage(Req r, int notMember) throws IOException {
        if (r.param("TeamGuid").isEmpty()) {
            return userRoot(r.company(), r.user());
        }
        JsonObject team = findTeam(r, r.param("TeamGuid"));
        if (team == null) throw new Fail(notMember);
        return teamRoot(team);
    }

    /** A folder under root named by a relative path; 10 when it is missing or outside root. */
    private static Path dir(Path root, String rel) {
        Path d = root.resolve(rel.replace('\\', '/').replaceAll("^/+", "")).normalize();
        if (!d.startsWith(root) || !Files.isDirectory(d)) throw new Fail(10);
        return d;
    }

    /** A direct child of dir; a name that is not a plain name gives the code. */
    private static Path item(Path dir, String name, int code) {
        if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) throw new Fail(code);
        return dir.resolve(name);
    }

    private static Path existingFile(Path dir, String name) {
        if (name.isEmpty()) throw new Fail(11);
        Path f = item(dir, name, 12);
        if (!Files.isRegularFile(f)) throw new Fail(12);
        return f;
    }

    private static Path existingFolder(Path dir, String name) {
        if (name.isEmpty()) throw new Fail(1);
        Path f = item(dir, name, 10);
        if (!Files.isDirectory(f)) throw new Fail(10);
        return f;
    }

    private static List<Path> sorted(Stream<Path> paths) {
        try (Stream<Path> p = paths) {
            return p.sorted(Comparator.comparing((Path x) -> !Files.isDirectory(x))
                    .thenComparing(x -> x.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
    }

    /**
     * One list entry. Path is the folder the item is in; FolderPath is the folder itself for a
     * folder and the containing folder for a file; LastDate is local time; Size is a whole number.
     */
    private static JsonObject entry(Path root, Path f) throws IOException {
        JsonObject o = new JsonObject();
        String rel = root.relativize(f).toString().replace('\\', '/');
        String parent = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
        boolean folder = Files.isDirectory(f);
        o.addProperty("FileName", f.getFileName().toString());
        o.addProperty("Folder", folder);
        o.addProperty("Path", parent);
        o.addProperty("FolderPath", folder ? rel : parent);
        o.addProperty("LastDate", LocalDateTime.ofInstant(Files.getLastModifiedTime(f).toInstant(),
                ZoneId.systemDefault()).withNano(0).format(StubServer.DATE));
        if (!folder) {
            String[] units = {"B", "KB", "MB", "GB"};
            double size = Files.size(f);
            int unit = 0;
            while (size >= 1024 && unit < units.length - 1) {
                size /= 1024;
                unit++;
            }
            o.addProperty("Size", Math.round(size));
            o.addProperty("SizeType", units[unit]);
        }
        return o;
    }

    private JsonArray list(Req r, boolean foldersOnly) throws IOException {
        Path root = storage(r, 2);
        JsonArray out = new JsonArray();
        for (Path f : sorted(Files.list(dir(root, r.param("Path"))))) {
            if (!foldersOnly || Files.isDirectory(f)) {
                out.add(entry(root, f));
            }
        }
        return out;
    }

    /** Everything below Path whose name holds Search, ignoring case. */
    private JsonArray search(Req r) throws IOException {
        Path root = storage(r, 2);
        Path d = dir(root, r.param("Path"));
        String q = r.param("Search").toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (Path f : sorted(Files.walk(d))) {
            if (!f.equals(d) && f.getFileName().toString().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(entry(root, f));
            }
        }
        return out;
    }

    private JsonObject createFolder(Req r) throws IOException {
        Path d = dir(storage(r, 2), r.param("Path"));
        if (r.param("FolderName").trim().isEmpty()) throw new Fail(1);
        Path f = item(d, r.param("FolderName").trim(), 100);
        if (Files.exists(f)) throw new Fail(3);
        Files.createDirectory(f);
        return ok();
    }

    private JsonObject rename(Req r, boolean folder) throws IOException {
        Path d = dir(storage(r, 2), r.param("Path"));
        Path src = folder ? existingFolder(d, r.param("FolderName")) : existingFile(d, r.param("FileName"));
        String name = r.param(folder ? "NewFolderName" : "NewFileName").trim();
        if (name.isEmpty()) throw new Fail(folder ? 13 : 14);
        Path dst = item(d, name, 100);
        if (dst.equals(src)) return ok();
        if (Files.exists(dst)) throw new Fail(folder ? 3 : 15);
        Files.move(src, dst);
        return ok();
    }

    private JsonObject delete(Req r, boolean folder) throws IOException {
        Path d = dir(storage(r, 2), r.param("Path"));
        if (folder) {
            deleteTree(existingFolder(d, r.param("FolderName")));
        } else {
            Files.delete(existingFile(d, r.param("FileName")));
        }
        return ok();
    }

    /** Copy or move within one storage, from Path to TargetPath (a copy may take a new name). */
    private JsonObject copyOrMove(Req r, boolean folder, boolean move) throws IOException {
        Path root = storage(r, 2);
        Path d = dir(root, r.param("Path"));
        Path src = folder ? existingFolder(d, r.param("FolderName")) : existingFile(d, r.param("FileName"));
        Path target = dir(root, r.param("TargetPath"));
        String name = move ? "" : r.param(folder ? "NewFolderName" : "NewFileName").trim();
        Path dst = item(target, name.isEmpty() ? src.getFileName().toString() : name, 100);
        if (move && target.equals(d)) throw new Fail(folder ? 16 : 17);
        if (folder && target.startsWith(src)) throw new Fail(16);
        if (Files.exists(dst)) throw new Fail(folder ? 3 : 15);
        if (move) {
            Files.move(src, dst);
        } else {
            copyTree(src, dst);
        }
        return ok();
    }

    /** The tree under p, each folder before what it holds. */
    private static List<Path> walk(Path p) throws IOException {
        try (Stream<Path> w = Files.walk(p)) {
            return w.collect(Collectors.toList());
        }
    }

    static void copyTree(Path src, Path dst) throws IOException {
        for (Path p : walk(src)) {
            Path t = dst.resolve(src.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(t);
            } else {
                Files.copy(p, t);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) {
            List<Path> all = walk(p);
            for (int i = all.size() - 1; i >= 0; i--) {
                Files.delete(all.get(i));
            }
        }
    }

    /** Multipart: every part with a filename is stored (replacing one of the same name) in FileUploadPath. */
    private String upload(Req r) throws IOException {
        Path d = dir(storage(r, 34), r.param("FileUploadPath"));
        if (r.uploads.isEmpty()) throw new Fail(36);
        for (Map.Entry<String, byte[]> u : r.uploads) {
            String name = u.getKey().replace('\\', '/');
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.isEmpty() || name.equals(".") || name.equals("..")) throw new Fail(36);
            Files.write(d.resolve(name), u.getValue());
        }
        return "true";
    }

    /** FileDownload: {"Path": url}; FilePreview: {"Message":0,"Link": url}; the url ends in the name. */
    private JsonObject download(Req r, boolean preview) throws IOException {
        Path f = existingFile(dir(storage(r, 2), r.param("Path")), r.param("FileName"));
        String name = f.getFileName().toString();
        JsonObject o = new JsonObject();
        if (preview) {
            if (name.lastIndexOf('.') < 0 || name.endsWith(".")) throw new Fail(38);
            o.addProperty("Message", 0);
            o.addProperty("Link", server.ticket(r, f));
        } else {
            o.addProperty("Path", server.ticket(r, f));
        }
        return o;
    }

    // ---- teams ---------------------------------------------------------------------------------

    private static List<String> members(JsonObject team) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : team.getAsJsonArray("Members")) {
            out.add(e.getAsString());
        }
        return out;
    }

    /** A team of the caller's company that the caller belongs to, or null. */
    private JsonObject findTeam(Req r, String guid) {
        for (JsonElement e : server.teams) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "Guid").equals(guid) && str(t, "Company").equals(r.company()) && members(t).contains(r.user())) {
                return t;
            }
        }
        return null;
    }

    /** The team named by TeamGuid: 20 when none is given, 2 when the caller is not in it. */
    private JsonObject team(Req r) {
        if (r.param("TeamGuid").isEmpty()) throw new Fail(20);
        JsonObject t = findTeam(r, r.param("TeamGuid"));
        if (t == null) throw new Fail(2);
        return t;
    }

    private static boolean creator(Req r, JsonObject team) {
        return str(team, "Creator").equals(r.user());
    }

    private JsonArray teamList(Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : server.teams) {
            if (findTeam(r, str(e.getAsJsonObject(), "Guid")) != null) {
                mine.add(e.getAsJsonObject());
            }
        }
        mine.sort(Comparator.comparing(t -> str(t, "FolderName").toLowerCase(Locale.ROOT)));
        JsonArray out = new JsonArray();
        for (JsonObject t : mine) {
            JsonObject o = new JsonObject();
            o.addProperty("Guid", str(t, "Guid"));
            o.addProperty("FolderName", str(t, "FolderName"));
            out.add(o);
        }
        return out;
    }

    private JsonObject createTeam(Req r) throws IOException {
        String name = r.param("FolderName").trim();
        if (name.isEmpty()) throw new Fail(1);
        for (JsonElement e : teamList(r)) {
            if (str(e.getAsJsonObject(), "FolderName").equalsIgnoreCase(name)) throw new Fail(3);
        }
        JsonObject t = new JsonObject();
        t.addProperty("Guid", UUID.randomUUID().toString());
        t.addProperty("FolderName", name);
        t.addProperty("Company", r.company());
        t.addProperty("Creator", r.user());
        t.addProperty("Created", StubServer.now());
        JsonArray m = new JsonArray();
        m.add(r.user());
        t.add("Members", m);
        teamRoot(t);
        server.teams.add(t);
        server.save("teams.json", server.teams);
        return ok();
    }

    private JsonObject renameTeam(Req r) throws IOException {
        JsonObject t = team(r);
        if (!creator(r, t)) throw new Fail(28);
        if (r.param("NewFolderName").trim().isEmpty()) throw new Fail(13);
        t.addProperty("FolderName", r.param("NewFolderName").trim());
        server.save("teams.json", server.teams);
        return ok();
    }

    private JsonObject deleteTeam(Req r) throws IOException {
        JsonObject t = team(r);
        if (!creator(r, t)) throw new Fail(27);
        deleteTree(server.data.resolve("teams").resolve(str(t, "Guid")));
        server.teams.remove(t);
        server.save("teams.json", server.teams);
        return ok();
    }

    private JsonObject teamUser(Req r, boolean add) throws IOException {
        JsonObject t = team(r);
        if (!creator(r, t)) throw new Fail(add ? 30 : 33);
        String user = r.param("TeamUser").trim();
        if (user.isEmpty()) throw new Fail(31);
        if (add) {
            if (server.account(r.company(), user) == null) throw new Fail(19);
            if (members(t).contains(user)) throw new Fail(29);
            t.getAsJsonArray("Members").add(user);
        } else {
            if (user.equals(str(t, "Creator"))) throw new Fail(32);
            if (!t.getAsJsonArray("Members").remove(new JsonPrimitive(user))) throw new Fail(19);
        }
        server.save("teams.json", server.teams);
        return ok();
    }

    /** The team's members, the creator included, as users. */
    private JsonArray teamMembers(Req r) throws IOException {
        JsonArray out = new JsonArray();
        for (String m : members(team(r))) {
            JsonObject account = server.account(r.company(), m);
            if (account != null) {
                out.add(userInfo(account, false));
            }
        }
        return out;
    }

    // ---- sharing and e-mailed links ------------------------------------------------------------

    /** Copies the item into the target's root and records the share in shares.json. */
    private JsonObject share(Req r, Path src, boolean folder, Path targetRoot, String to) throws IOException {
        Path dst = targetRoot.resolve(src.getFileName().toString());
        if (Files.exists(dst)) throw new Fail(folder ? 3 : 15);
        copyTree(src, dst);
        JsonObject o = new JsonObject();
        o.addProperty("Company", r.company());
        o.addProperty("UserName", r.user());
        o.addProperty(folder ? "FolderName" : "FileName", src.getFileName().toString());
        o.addProperty("From", server.data.relativize(src).toString().replace('\\', '/'));
        o.addProperty("To", to);
        o.addProperty("Tarih", StubServer.now());
        server.shares.add(o);
        server.save("shares.json", server.shares);
        return ok();
    }

    /** SharedFile / SharedFolder: from the caller's storage (or TeamGuid's) to SharedUser's root. */
    private JsonObject shareWithUser(Req r, boolean folder) throws IOException {
        Path d = dir(storage(r, 2), r.param("Path"));
        Path src = folder ? existingFolder(d, r.param("FolderName")) : existingFile(d, r.param("FileName"));
        String user = r.param("SharedUser").trim();
        if (user.isEmpty()) throw new Fail(18);
        if (server.account(r.company(), user) == null) throw new Fail(19);
        return share(r, src, folder, userRoot(r.company(), user), "user:" + user);
    }

    /** SharedTeamFile / SharedTeamFolder: from the caller's own storage to the team's root. */
    private JsonObject shareWithTeam(Req r, boolean folder) throws IOException {
        JsonObject t = team(r);
        Path d = dir(userRoot(r.company(), r.user()), r.param("Path"));
        Path src = folder ? existingFolder(d, r.param("FolderName")) : existingFile(d, r.param("FileName"));
        return share(r, src, folder, teamRoot(t), "team:" + str(t, "Guid"));
    }

    /** Records a download link for Mail, with Mesaj and DeleteDay; prints it instead of mailing it. */
    private JsonObject sendEmail(Req r) throws IOException {
        Path f = existingFile(dir(storage(r, 2), r.param("Path")), r.param("FileName"));
        String days = r.param("DeleteDay").trim();
        if (days.isEmpty()) throw new Fail(21);
        if (!days.matches("\\d{1,5}") || Integer.parseInt(days) == 0) throw new Fail(22);
        String mail = r.param("Mail").trim();
        if (mail.isEmpty()) throw new Fail(23);
        List<String> to = new ArrayList<>();
        for (String m : mail.split("[,;\\s]+")) {
            if (!m.isEmpty()) to.add(m);
        }
        if (to.isEmpty()) throw new Fail(24);
        for (String m : to) {
            if (!EMAIL.matcher(m).matches()) throw new Fail(25);
        }
        String guid = UUID.randomUUID().toString();
        JsonObject o = new JsonObject();
        o.addProperty("Guid", guid);
        o.addProperty("OrjinalFileName", f.getFileName().toString());
        o.addProperty("UserName", r.user());
        o.addProperty("Company", r.company());
        o.addProperty("Tarih", StubServer.now());
        o.addProperty("MailAdresi", String.join(", ", to));
        o.addProperty("Mesaj", r.param("Mesaj"));
        o.addProperty("DeleteDay", Integer.parseInt(days));
        o.addProperty("DosyaIndirildimi", "0");
        o.addProperty("File", server.data.relativize(f).toString().replace('\\', '/'));
        o.addProperty("Link", StubServer.url(r, "link", guid + "/", f.getFileName().toString()));
        server.links.add(o);
        server.save("links.json", server.links);
        System.out.println("stub server: mail not sent; link for " + o.get("MailAdresi") + ": " + str(o, "Link"));
        return ok();
    }

    private JsonArray sharedList(Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : server.links) {
            JsonObject link = e.getAsJsonObject();
            if (str(link, "Company").equals(r.company()) && str(link, "UserName").equals(r.user())) {
                JsonObject o = link.deepCopy();
                o.remove("Company");
                o.remove("File");
                mine.add(o);
            }
        }
        mine.sort(Comparator.comparing((JsonObject o) -> str(o, "Tarih")).reversed());
        JsonArray out = new JsonArray();
        mine.forEach(out::add);
        return out;
    }

    private JsonObject deleteLink(Req r) throws IOException {
        if (r.param("Guid").trim().isEmpty()) throw new Fail(26);
        for (JsonElement e : server.links) {
            JsonObject link = e.getAsJsonObject();
            if (str(link, "Guid").equals(r.param("Guid").trim()) && str(link, "Company").equals(r.company())
                    && str(link, "UserName").equals(r.user())) {
                server.links.remove(link);
                server.save("links.json", server.links);
                return ok();
            }
        }
        throw new Fail(100);
    }

    /** The file of a link that has not expired; marks the link as downloaded. */
    Path linkDownloaded(String guid) throws IOException {
        for (JsonElement e : server.links) {
            JsonObject link = e.getAsJsonObject();
            if (str(link, "Guid").equals(guid)) {
                LocalDateTime expires = LocalDateTime.parse(str(link, "Tarih"), StubServer.DATE)
                        .plusDays(link.get("DeleteDay").getAsLong());
                if (LocalDateTime.now().isAfter(expires)) {
                    return null;
                }
                if (!"1".equals(str(link, "DosyaIndirildimi"))) {
                    link.addProperty("DosyaIndirildimi", "1");
                    server.save("links.json", server.links);
                }
                return server.data.resolve(str(link, "File"));
            }
        }
        return null;
    }
}
