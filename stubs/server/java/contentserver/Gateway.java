/*
 * Part of the local content server, a stand-in for the sign-in gateway under /gw/ (the config's PushServerURL):
 * the app's login call, purchase notifications (which grant nothing) and the plain HTML pages of sign-in,
 * registration, paywall and profile. A device is signed in once its login page posts a valid user of
 * data/gateway/users.json; the gateway then answers that device's login with the user's profile.
 * Nobody is ever authorized (subscribed) here.
 */
package contentserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import contentserver.ContentServer.Reply;
import contentserver.ContentServer.Request;

final class Gateway {

    /** The navigation the app reads as "signed in: log in again and close the page". */
    private static final String SIGNED_IN = "/gw/wi//profilo.close";

    private final ContentServer server;
    private final Map<String, Map<String, Object>> signedIn = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> registered = Collections.synchronizedList(new ArrayList<>());

    Gateway(ContentServer server) {
        this.server = server;
    }

    Reply handle(Request request) throws IOException {
        String path = request.path.substring("/gw/".length());
        boolean post = request.method.equals("POST");
        Map<String, String> params = post && !path.equals("login") && !path.equals("googletransaction")
                ? Request.parseForm(request.bodyText()) : request.query;
        switch (path) {
            case "login": return post ? login(request) : Reply.notFound();
            case "googletransaction": return post ? Reply.bytes(200, null, new byte[0]) : Reply.notFound();
            case "wi/dev.login": return post ? signIn(params) : loginPage(params, null);
            case "wi/dev.signup": return post ? signUp(params) : signUpPage(params, null);
            case "wi/dev.paywall": return paywallPage(params);
            case "wi/dev.profilo": return profilePage(params);
            case "wi/dev.unbind":
                signedIn.remove(ContentServer.str(params.get("dev_id")));
                return page("Sei uscito", "<p>Sei uscito dal tuo account.</p><p><a href=\"//profilo.close\">Chiudi</a></p>");
            case "wi//profilo.close":
                return page("Accesso effettuato", "<p>Accesso effettuato.</p>");
            case "wi/dev.purchasecomplete":
                return page("Acquisto", "<p>Richiesta di acquisto ricevuta (" + ContentServer.escape(ContentServer.str(params.get("transactionId")))
                        + ").</p><p>Questo servizio di prova non attiva abbonamenti.</p><p><a href=\"//close\">Chiudi</a></p>");
            default:
                if (path.endsWith("wi/dev.login.social")) {
                    return page("Accesso con i social", "<p>L'accesso con Google o Facebook non è disponibile.</p>"
                            + "<p><a href=\"//close\">Chiudi</a></p>");
                }
                return Reply.notFound();
        }
    }

    /** The app's login: the profile of the user this device signed in as, if any; never authorized. */
    private Reply login(Request request) {
        Map<String, Object> params;
        try {
            params = Json.object(Json.parse(request.bodyText()));
        } catch (IllegalArgumentException e) {
            params = null;
        }
        if (params == null) return Reply.json(400, Map.of("error", "LoginParams JSON expected"));
        Map<String, Object> user = signedIn.get(ContentServer.str(params.get("dev_id")));
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("service_type", "free");
        profile.put("status", user != null ? "registered" : "anonymous");
        profile.put("authorization", false);
        if (user != null) {
            Map<String, Object> details = new LinkedHashMap<>();
            for (String key : new String[]{"profile_id", "givenname", "sn", "hash_id", "user_type"}) details.put(key, user.get(key));
            profile.put("profile", details);
        }
        return Reply.json(200, profile);
    }

    private Reply signIn(Map<String, String> params) throws IOException {
        Map<String, Object> user = findUser(params.get("user"));
        if (user == null || !ContentServer.str(user.get("password")).equals(params.get("password"))) {
            return loginPage(params, "Utente o password non validi.");
        }
        signedIn.put(ContentServer.str(params.get("dev_id")), user);
        return Reply.redirect(303, server.base + SIGNED_IN);
    }

    private Reply signUp(Map<String, String> params) throws IOException {
        String email = ContentServer.str(params.get("user")).trim();
        if (email.isEmpty() || ContentServer.str(params.get("password")).isEmpty() || ContentServer.str(params.get("givenname")).isEmpty()) {
            return signUpPage(params, "Compila tutti i campi.");
        }
        if (findUser(email) != null) return signUpPage(params, "Esiste già un account con questa email.");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user", email);
        user.put("password", params.get("password"));
        user.put("givenname", params.get("givenname"));
        user.put("sn", ContentServer.str(params.get("sn")));
        user.put("profile_id", String.valueOf(200000 + registered.size() + 1));
        user.put("hash_id", Integer.toHexString(email.toLowerCase().hashCode()) + "-" + (registered.size() + 1));
        user.put("user_type", "registered");
        registered.add(user);
        signedIn.put(ContentServer.str(params.get("dev_id")), user);
        return Reply.redirect(303, server.base + SIGNED_IN);
    }

    private Map<String, Object> findUser(String email) throws IOException {
        if (email == null) return null;
        List<Object> users = new ArrayList<>(Json.array(server.readJson("gateway/users.json")));
        synchronized (registered) {
            users.addAll(registered);
        }
        for (Object item : users) {
            Map<String, Object> user = Json.object(item);
            if (ContentServer.str(user.get("user")).equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    private Reply loginPage(Map<String, String> params, String error) {
        return page("Accedi", (error != null ? "<p class=\"error\">" + error + "</p>" : "")
                + "<form method=\"post\" action=\"/gw/wi/dev.login\">" + hidden(params)
                + "<p><label>Email <input type=\"email\" name=\"user\" value=\"" + ContentServer.escape(ContentServer.str(params.get("user"))) + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Accedi</button></p></form>"
                + "<p><a href=\"/gw/wi/dev.signup?" + query(params) + "\">Non hai un account? Registrati</a></p>"
                + "<p><a href=\"//google.sign-in\">Accedi con Google</a> · <a href=\"//facebook.sign-in\">Accedi con Facebook</a></p>"
                + "<p><a href=\"//close\">Chiudi</a></p>");
    }

    private Reply signUpPage(Map<String, String> params, String error) {
        return page("Registrati", (error != null ? "<p class=\"error\">" + error + "</p>" : "")
                + "<form method=\"post\" action=\"/gw/wi/dev.signup\">" + hidden(params)
                + "<p><label>Nome <input type=\"text\" name=\"givenname\"></label></p>"
                + "<p><label>Cognome <input type=\"text\" name=\"sn\"></label></p>"
                + "<p><label>Email <input type=\"email\" name=\"user\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Registrati</button></p></form>"
                + "<p><a href=\"/gw/wi/dev.login?" + query(params) + "\">Hai già un account? Accedi</a></p>"
                + "<p><a href=\"//close\">Chiudi</a></p>");
    }

    private Reply paywallPage(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params.get("articleURL") != null) body.append("<p>Questo articolo è riservato agli abbonati.</p>");
        body.append("<ul>");
        for (Object item : Json.array(server.readJson("gateway/offers.json"))) {
            Map<String, Object> offer = Json.object(item);
            body.append("<li><a href=\"//buy/").append(offer.get("sku")).append("\">").append(ContentServer.escape(ContentServer.str(offer.get("label"))))
                    .append(" — ").append(ContentServer.escape(ContentServer.str(offer.get("price")))).append("</a></li>");
        }
        body.append("</ul><p><a href=\"/gw/wi/dev.login?").append(query(params)).append("\">Hai già un account? Accedi</a></p>")
                .append("<p><a href=\"//close\">Chiudi</a></p>");
        return page("Abbonati a Rep", body.toString());
    }

    private Reply profilePage(Map<String, String> params) {
        Map<String, Object> user = signedIn.get(ContentServer.str(params.get("dev_id")));
        if (user == null) {
            return page("Il mio profilo", "<p>Non hai effettuato l'accesso.</p><p><a href=\"/gw/wi/dev.login?" + query(params)
                    + "\">Accedi</a></p><p><a href=\"//close\">Chiudi</a></p>");
        }
        return page("Il mio profilo", "<p>" + ContentServer.escape(user.get("givenname") + " " + user.get("sn")) + "</p><p>"
                + ContentServer.escape(ContentServer.str(user.get("user"))) + "</p><p>Abbonamento: nessuno</p>"
                + "<p><a href=\"/gw/wi/dev.unbind?" + query(params) + "\">Esci</a></p><p><a href=\"//close\">Chiudi</a></p>");
    }

    /** The page's own parameters (dev_id and the other login parameters) handed on to the next page. */
    private static String hidden(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        carried(params).forEach((k, v) -> out.append("<input type=\"hidden\" name=\"").append(ContentServer.escape(k))
                .append("\" value=\"").append(ContentServer.escape(v)).append("\">"));
        return out.toString();
    }

    private static String query(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        carried(params).forEach((k, v) -> out.append(out.length() > 0 ? "&amp;" : "").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return out.toString();
    }

    private static Map<String, String> carried(Map<String, String> params) {
        Map<String, String> carried = new LinkedHashMap<>(params);
        for (String key : new String[]{"user", "password", "givenname", "sn"}) carried.remove(key);
        return carried;
    }

    private static Reply page(String title, String body) {
        return Reply.html(200, "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>");
    }
}
