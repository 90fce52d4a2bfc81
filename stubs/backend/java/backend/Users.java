/*
 * Registers the sign-up, login, account, wallet, profile, password-reset, payment-mode and
 * service-status endpoints on Backend, some through Backend.open and some through Backend.route,
 * whose handlers read the caller from r.user. Every handler reads and changes the shared Store:
 * its accounts, their tokens, and the reset codes that passwordReset puts in resetCodes and
 * passwordResetConfirm looks up and removes after setting the new password, so a reset needs those
 * two calls in that order.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.json;
import static backend.Backend.refuse;

/** Sign-up, login, the user's details and wallet, PIN reset, payment modes and service statuses. */
final class Users {

    private static final String[] PROFILE = {"birth_date", "gender", "first_name", "last_name", "email",
            "physical_location", "department", "organization"};

    private Users() {
    }

    static void register() {
        Backend.open("POST", "rest-auth/registration", Users::registration);
        Backend.open("POST", "rest-auth/login", Users::login);
        Backend.route("GET", "user/detail", r -> new JSONArray().put(detail(r.user)));
        Backend.route("GET", "user/wallet_details", r -> new JSONArray().put(json("id", r.user.id, "user", r.user.id,
                "wallet_name", r.user.name(), "current_balance", r.user.balance)));
        Backend.route("POST", "userprofile-original", Users::profile);
        Backend.open("GET", "pm/listnow", r -> Store.list("payment_modes"));
        Backend.open("POST", "password_reset", Users::passwordReset);
        Backend.open("POST", "password_reset/confirm", Users::passwordResetConfirm);
        Backend.route("GET", "interswitch-service-status", r -> json("status", Store.catalogue.optBoolean("service_status")));
        Backend.route("GET", "interswitch-service-status-all", r -> Store.list("services"));
    }

    /** A new customer with a wallet holding the opening balance; answers its token as "key". */
    private static Object registration(Backend.Request r) throws JSONException {
        String username = r.required("username");
        String password = r.required("password1");
        if (!password.equals(r.text("password2"))) {
            throw refuse(400, "non_field_errors", new JSONArray().put("The two password fields didn't match."));
        }
        if (Store.byUsername(username) != null) {
            throw refuse(400, "username", new JSONArray().put("A user with that username already exists."));
        }
        Store.Account user = Store.create(username, password, json("phone_number", username, "is_customer", true));
        return new Backend.Reply(201, json("key", Store.token(user)));
    }

    private static Object login(Backend.Request r) throws JSONException {
        Store.Account user = Store.byUsername(r.text("username"));
        if (user == null || user.password == null || !user.password.equals(r.text("password"))) {
            throw refuse(400, "non_field_errors", new JSONArray().put("Unable to log in with provided credentials."));
        }
        return json("key", Store.token(user));
    }

    static JSONObject detail(Store.Account user) throws JSONException {
        JSONObject detail = json("id", user.id, "username", user.username == null ? "" : user.username,
                "phone_number", user.phone(), "organization", user.text("organization"), "image", user.text("image"),
                "email", user.text("email"), "first_name", user.text("first_name"), "last_name", user.text("last_name"));
        for (String flag : new String[]{"is_business", "is_customer", "is_donee", "is_business_assistant", "is_sandbox",
                "is_production", "is_semi_production"}) {
            detail.put(flag, user.is(flag));
        }
        return detail;
    }

    /** The sign-up form's profile (RegisterOriginal), sent with the new user's token. */
    private static Object profile(Backend.Request r) throws JSONException {
        String email = r.text("email");
        for (Store.Account other : Store.accounts.values()) {
            if (other != r.user && !email.isEmpty() && email.equalsIgnoreCase(other.text("email"))) {
                throw refuse(400, "email", new JSONArray().put("A user profile with this email already exists."));
            }
        }
        for (String key : PROFILE) {
            r.user.info.put(key, r.text(key));
        }
        r.user.info.put("alternate_contact", r.text("alternate_contact"));
        r.user.info.put("image", r.text("image").isEmpty() ? "" : "/media/profile_pics/" + r.user.id + ".jpg");
        return new Backend.Reply(201, json("status", "success", "message", "Profile saved", "id", r.user.id));
    }

    /** Hands a reset code over as the e-mail would: a log line. */
    private static Object passwordReset(Backend.Request r) throws JSONException {
        String email = r.text("email");
        for (Store.Account user : Store.accounts.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(user.text("email"))) {
                String code = Store.code(6);
                Store.resetCodes.put(code, user);
                System.out.println("backend: password reset code for " + email + ": " + code);
                return json("status", "OK");
            }
        }
        throw refuse(400, "email", new JSONArray().put(
                "There is no active user associated with this e-mail address or the password can not be changed"));
    }

    private static Object passwordResetConfirm(Backend.Request r) throws JSONException {
        Store.Account user = Store.resetCodes.get(r.text("token"));
        if (user == null) {
            throw refuse(404, "status", "notfound");
        }
        user.password = r.required("password");
        Store.resetCodes.remove(r.text("token"));
        return json("status", "OK");
    }
}
