package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import static backend.Backend.json;

/**
 * The older screens' paths: collections/* (mobile-money payments, requests, lists, summaries),
 * remittances, todos and objectives, the region lists, and the two older sign-up flows
 * (userprofile + verifyprofile with an SMS code; androidprofile/register/ + user/register/).
 */
final class Legacy {

    private Legacy() {
    }

    static void register() {
        Backend.route("GET", "collections/apiusers", r -> Payments.merchants(null));
        Backend.route("GET", "collections/merchant_requests", r -> Store.rows(p -> p.payee == r.user && Business.received(p)));
        Backend.route("POST", "collections/merchant_mobile_requests/*", r -> Business.collect(r, Store.account(r.tail), "tap2pay"));
        Backend.route("GET", "collections/merchant_mobile_requests/*", Payments::paymentsTo);
        Backend.route("POST", "collections/merchant_qr_requests/*", r -> Business.collect(r, Scan.merchant(r.tail), "scan2pay"));
        Backend.route("GET", "collections/merchant_qr_requests/*", Scan::scanPayments);
        Backend.route("POST", "collections/requests", r -> Business.collect(r, r.user, "tap2pay"));
        Backend.route("GET", "collections/requests",
                r -> Store.rows(p -> p.payee == r.user && p.channel.equals("tap2pay") && !p.wallet));
        Backend.route("GET", "collections_scan2pay_production/school_payments",
                r -> Store.rows(p -> p.payer == r.user && p.channel.equals("scan2pay") && p.payee != null && p.payee.is("is_school")));
        Backend.route("GET", "collections/merchant_collections_summary", Business::collectionsSummary);
        Backend.route("GET", "collections/merchant_remittances_summary", r -> Store.summary(
                p -> p.payer == r.user && p.channel.equals("remittance"), "remit_today", "remit_weekly", "remit_monthly", "remit_all_time"));
        Backend.route("GET", "collections/user_payments", r -> Store.rows(p -> p.payer == r.user && Business.toMerchant(p)));
        Backend.route("GET", "collections/user_payments_summary", Business::paymentsSummary);
        Backend.route("POST", "remittances/transfers", r -> {
            r.required("partyId");
            return Payments.pay(r, new Store.Payment("remittance", r.user, null, r.amount("amount"), 0, true, r.body));
        });
        Backend.route("GET", "remittances/transfers", r -> Store.rows(p -> p.payer == r.user && p.channel.equals("remittance")));
        Backend.route("GET", "todos/view", r -> r.user.todos);
        Backend.route("POST", "todos/add", Legacy::addTodo);
        Backend.route("GET", "objectives/view", r -> Store.list("objectives"));
        Backend.open("GET", "region", r -> names(Store.list("regions"), "region"));
        Backend.open("GET", "district", r -> names(children(Store.list("regions"), "districts", r.query.get("region_ref")), "district"));
        Backend.open("GET", "subcounty", r -> names(children(all(Store.list("regions"), "districts"), "subcounties",
                r.query.get("district_ref")), "subcounty"));
        Backend.open("GET", "parish", r -> names(children(all(all(Store.list("regions"), "districts"), "subcounties"), "parishes",
                r.query.get("subcounty_ref")), "parish"));
        Backend.open("POST", "userprofile", Legacy::userProfile);
        Backend.open("POST", "verifyprofile", Legacy::verifyProfile);
        Backend.open("POST", "androidprofile/register", Legacy::farmerProfile);
        Backend.open("POST", "user/register", Legacy::farmerUser);
        Backend.open("GET", "user/registerlist", r -> {
            JSONArray users = new JSONArray();
            for (Store.Account account : Store.accounts.values()) {
                if (account.username != null) {
                    users.put(json("user", account.username, "id", account.id));
                }
            }
            return users;
        });
    }

    private static Object addTodo(Backend.Request r) throws JSONException {
        String name = r.required("todo_name");
        r.required("due_date");
        JSONObject objective = Store.find(Store.list("objectives"), "id", r.text("objective_name"));
        if (objective == null) {
            throw Backend.refuse(400, "objective_name",
                    new JSONArray().put("Invalid pk \"" + r.text("objective_name") + "\" - object does not exist."));
        }
        JSONObject todo = json("id", r.user.todos.length() + 1, "todo_name", name, "todo_status", "not started",
                "objective", Store.text(objective, "title"), "start_date", r.text("start_date"), "due_date", r.text("due_date"));
        r.user.todos.put(todo);
        return new Backend.Reply(201, json("status", "success", "todo", todo));
    }

    /** The children (under childKey) of the node whose pk is ref. */
    private static JSONArray children(JSONArray nodes, String childKey, String ref) throws JSONException {
        JSONObject node = ref == null ? null : Store.find(nodes, "pk", ref);
        return node == null ? new JSONArray() : node.getJSONArray(childKey);
    }

    /** The children (under childKey) of all the nodes. */
    private static JSONArray all(JSONArray nodes, String childKey) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONArray children = nodes.getJSONObject(i).getJSONArray(childKey);
            for (int j = 0; j < children.length(); j++) {
                found.put(children.get(j));
            }
        }
        return found;
    }

    /** The nodes as {nameKey, pk} rows. */
    private static JSONArray names(JSONArray nodes, String nameKey) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            rows.put(json(nameKey, Store.text(nodes.getJSONObject(i), nameKey), "pk", nodes.getJSONObject(i).getInt("pk")));
        }
        return rows;
    }

    /** Register's profile: an account without a password, verified by a code handed over as an SMS would (a log line). */
    private static Object userProfile(Backend.Request r) throws JSONException {
        String phone = r.required("phone_number");
        if (Store.byUsername(phone) != null) {
            throw Backend.refuse(400, "phone_number", new JSONArray().put("A user with this phone number already exists."));
        }
        JSONObject info = json("is_customer", true);
        for (Iterator<String> keys = r.body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, r.text(key));
        }
        String code = Store.code(6);
        Store.verifyCodes.put(code, Store.create(phone, null, info));
        System.out.println("backend: verification code for " + phone + ": " + code);
        return new Backend.Reply(201, json("status", "success", "message", "Profile registered; a verification code was sent by SMS"));
    }

    private static Object verifyProfile(Backend.Request r) throws JSONException {
        Store.Account account = Store.verifyCodes.get(r.text("code"));
        if (account == null) {
            throw Backend.refuse(400, "detail", "Incorrect verification code");
        }
        String password = r.required("password");
        if (!password.equals(r.text("confirm_password"))) {
            throw Backend.refuse(400, "non_field_errors", new JSONArray().put("The two password fields didn't match."));
        }
        account.password = password;
        Store.verifyCodes.remove(r.text("code"));
        return json("status", "success", "message", "Profile verified");
    }

    private static Object farmerError(String why) throws JSONException {
        return new Backend.Reply(400, json("status", "ERROR", "response", why));
    }

    /** The farmer's profile, as an account without a password until user/register/ sets one. */
    private static Object farmerProfile(Backend.Request r) throws JSONException {
        String username = r.text("username");
        if (username.isEmpty() || Store.byUsername(username) != null) {
            return farmerError(username.isEmpty() ? "A username is required" : "Username already exists");
        }
        JSONObject info = json("is_customer", true, "first_name", r.text("farmer_name"), "phone_number", Store.msisdn(r.text("msisdn")));
        for (Iterator<String> keys = r.body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, r.text(key));
        }
        Store.create(username, null, info);
        return json("status", "OK", "response", "Farmer profile saved");
    }

    private static Object farmerUser(Backend.Request r) throws JSONException {
        String username = r.text("username");
        String password = r.text("password");
        Store.Account account = Store.byUsername(username);
        if (username.isEmpty() || password.isEmpty() || account != null && account.password != null) {
            return farmerError(username.isEmpty() || password.isEmpty() ? "Username and password are required" : "Username already exists");
        }
        if (account == null) {
            Store.create(username, password, json("is_customer", true));
        } else {
            account.password = password;
        }
        return json("status", "OK", "response", "User registered");
    }
}
