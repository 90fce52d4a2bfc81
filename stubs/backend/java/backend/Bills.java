package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import static backend.Backend.json;

/**
 * Bill types, customer validations (NWSC, pay TV, UMEME postpaid, Yaka), pay TV bundles, NWSC
 * areas, bill and TV payments, wallet top-up and the user's utility payment history.
 * A validation answers {"response": "success", "message": {...}} with a transactionRef that the
 * payment must send back, or {"response": "error", ...} for an unknown customer.
 */
final class Bills {

    private Bills() {
    }

    static void register() {
        Backend.route("GET", "collections_production/bill_items_v2", r -> Store.list("bill_types"));
        Backend.route("GET", "get-nwsc-areas", r -> Store.list("nwsc_areas"));
        Backend.route("POST", "interswitch_api/validate_all", Bills::validateAll);
        Backend.route("POST", "interswitch_api/validate_umeme_postpaid_v2", r -> validateUmeme(r, "umeme",
                Store.find(Store.list("umeme_accounts"), "account", r.required("customer_id"))));
        Backend.route("POST", "interswitch_api/validate_yaka_v3", r -> validateUmeme(r, "yaka",
                Store.find(Store.list("yaka_meters"), "meter", r.required("yaka_number"))));
        Backend.route("GET", "get-tv-bundles-all-v2", r -> {
            JSONArray providers = Store.list("tv_providers");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.getJSONObject(i);
                rows.put(json("package", Store.text(provider, "package"), "network", Store.text(provider, "network"),
                        "logo", Store.text(provider, "logo")));
            }
            return rows;
        });
        Backend.route("GET", "get-tv-bundles/*", r -> {
            JSONObject provider = Store.find(Store.list("tv_providers"), "network", r.tail);
            JSONArray rows = new JSONArray();
            JSONArray packages = provider == null ? new JSONArray() : provider.getJSONArray("packages");
            for (int i = 0; i < packages.length(); i++) {
                rows.put(new JSONObject(packages.getJSONObject(i).toString())
                        .put("network", Store.text(provider, "network")).put("logo", Store.text(provider, "logo")));
            }
            return rows;
        });
        Backend.route("POST", "collections_production/merchant_mobile_requests_nwsc", Bills::payNwsc);
        Backend.route("POST", "collections_production/merchant_mobile_requests_umeme_postpaid", r -> payUmeme(r, "umeme"));
        Backend.route("POST", "collections_production/merchant_mobile_requests_yaka_v2_all", r -> payUmeme(r, "yaka"));
        Backend.route("POST", "collections_production/merchant_mobile_requests_tv_bundle_v2", Bills::payTv);
        Backend.route("POST", "collections_production/merchant_mobile_requests_tv_bundle_v2_all", Bills::payTv);
        Backend.route("POST", "collections_production/merchant_mobile_requests_wallet_topup", r -> {
            long amount = r.amount("amount");
            long charge = Store.merchantCharge(Store.biller("topup"), amount);
            return Payments.pay(r, new Store.Payment("topup", r.user, r.user, amount, charge, false, r.body));
        });
        Backend.route("GET", "collections_production/utility_payments",
                r -> Store.rows(p -> p.payer == r.user && p.channel.equals("bill")));
    }

    /** The columns of the utility payment history, on a bill payment's row. */
    static void describe(Backend.Request r, Store.Payment p, String billType, String customerId, String token) throws JSONException {
        p.extra.put("bill_type", billType).put("bill_amount", p.amount).put("bill_customer_id", customerId)
                .put("momo_phonenumber", r.text("customerMobile").isEmpty() ? r.user.phone() : r.text("customerMobile"))
                .put("response_code", "9000").put("recharge_pin", token);
    }

    private static Object notFound(String what) throws JSONException {
        return new Backend.Reply(404, json("response", "error", "message", "No customer found: " + what));
    }

    private static String ugx(long amount) {
        return String.format(Locale.US, "UGX %,d", amount);
    }

    /** payment_code names an NWSC area (the account must be in it) or a pay TV package (the account must be its provider's). */
    private static Object validateAll(Backend.Request r) throws JSONException {
        String code = r.required("payment_code");
        String customer = r.required("customer_id");
        JSONObject area = Store.find(Store.list("nwsc_areas"), "interswitch_code", code);
        if (area != null) {
            JSONObject account = Store.find(Store.list("nwsc_accounts"), "account", customer);
            if (account == null || !Store.text(account, "area").equalsIgnoreCase(code)) {
                return notFound("NWSC customer number " + customer + " in " + Store.text(area, "package_name"));
            }
            String ref = Store.validated(json("kind", "nwsc", "customerId", Store.text(account, "account"), "account", account));
            return json("response", "success", "message", json("paymentItem", "NWSC " + Store.text(area, "package_name"),
                    "customerId", Store.text(account, "account"), "customerName", Store.text(account, "name"),
                    "balanceNarration", "Outstanding balance: " + ugx(account.optLong("balance")), "transactionRef", ref));
        }
        JSONArray providers = Store.list("tv_providers");
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            if (Store.find(provider.getJSONArray("packages"), "interswitch_code", code) != null) {
                JSONObject account = Store.find(Store.list("tv_accounts"), "account", customer);
                if (account == null || !Store.text(account, "provider").equalsIgnoreCase(Store.text(provider, "network"))) {
                    return notFound(Store.text(provider, "network") + " account number " + customer);
                }
                String ref = Store.validated(json("kind", "tv", "customerId", Store.text(account, "account"),
                        "provider", Store.text(provider, "network")));
                return json("response", "success", "message", json("paymentItem", Store.text(provider, "payment_item"),
                        "customerId", Store.text(account, "account"), "customerName", Store.text(account, "name"),
                        "transactionRef", ref));
            }
        }
        return new Backend.Reply(400, json("response", "error", "message", "Unknown payment code " + code));
    }

    /** UMEME postpaid account or Yaka meter: amounts and surcharge come back in cents, as the screens read them. */
    private static Object validateUmeme(Backend.Request r, String kind, JSONObject account) throws JSONException {
        long amount = r.amount("amount");
        if (account == null) {
            return notFound(kind.equals("yaka") ? "Yaka meter " + r.text("yaka_number") : "UMEME account " + r.text("customer_id"));
        }
        boolean yaka = kind.equals("yaka");
        long surcharge = yaka ? Store.catalogue.getJSONObject("yaka").getLong("surcharge") : Store.catalogue.getLong("umeme_surcharge");
        String number = Store.text(account, yaka ? "meter" : "account");
        String ref = Store.validated(json("kind", kind, "customerId", number, "amount", amount, "surcharge", surcharge, "account", account));
        return json("response", "success", "message", json("paymentItem", yaka ? "UMEME Yaka" : "UMEME Postpaid",
                "customerId", number, "customerName", Store.text(account, "name"),
                "balanceNarration", yaka ? "Tariff: " + ugx(Store.catalogue.getJSONObject("yaka").getLong("tariff")) + " per kWh"
                        : "Outstanding balance: " + ugx(account.optLong("balance")),
                "amount", amount * 100, "surcharge", surcharge * 100, "transactionRef", ref));
    }

    private static Object payNwsc(Backend.Request r) throws JSONException {
        JSONObject found = Store.validation(r, "nwsc");
        Store.Account biller = Store.biller("nwsc");
        Store.Payment p = new Store.Payment("bill", r.user, biller, r.amount("amount"), 0, true, r.body);
        p.cashBack = Store.cashBack(biller, p.amount);
        describe(r, p, "NWSC", Store.text(found, "customerId"), "");
        return lowerBalance(Payments.pay(r, p), found.getJSONObject("account"), p.amount);
    }

    /** Pays the validated bill amount plus surcharge; a Yaka purchase gets a token for its units. */
    private static Object payUmeme(Backend.Request r, String kind) throws JSONException {
        JSONObject found = Store.validation(r, kind);
        Store.Payment p = new Store.Payment("bill", r.user, Store.biller(kind), found.getLong("amount"), found.getLong("surcharge"), true, r.body);
        String token = "";
        if (kind.equals("yaka")) {
            double units = p.amount / (double) Store.catalogue.getJSONObject("yaka").getLong("tariff");
            token = Store.code(20).replaceAll("(\\d{4})(?!$)", "$1-") + " Units: " + String.format(Locale.US, "%.1f", units) + " kWh";
        }
        describe(r, p, kind.equals("yaka") ? "UMEME Prepaid (Yaka)" : "UMEME Postpaid", Store.text(found, "customerId"), token);
        Object answer = Payments.pay(r, p);
        return kind.equals("yaka") ? answer : lowerBalance(answer, found.getJSONObject("account"), p.amount);
    }

    /** After a paid bill, the account owes that much less. */
    private static Object lowerBalance(Object answer, JSONObject account, long paid) throws JSONException {
        if (!(answer instanceof Backend.Reply)) {
            account.put("balance", account.optLong("balance") - paid);
        }
        return answer;
    }

    /** A pay TV package (by interswitch_code, at its catalogue amount and charge) for a validated account of its provider. */
    private static Object payTv(Backend.Request r) throws JSONException {
        JSONObject found = Store.validation(r, "tv");
        JSONObject provider = Store.find(Store.list("tv_providers"), "network", Store.text(found, "provider"));
        JSONObject pack = Store.find(provider.getJSONArray("packages"), "interswitch_code", r.text("interswitch_code"));
        if (pack == null) {
            throw Backend.refuse(404, "ref_id", r.text("ref_id"), "status", "error",
                    "detail", "No " + Store.text(provider, "network") + " package " + r.text("interswitch_code"));
        }
        Store.Account biller = Store.biller("tv");
        Store.Payment p = new Store.Payment("bill", r.user, biller, pack.getLong("amount"), pack.optLong("charge"), true, r.body);
        p.cashBack = Store.cashBack(biller, p.amount);
        describe(r, p, Store.text(pack, "description"), Store.text(found, "customerId"), "");
        return Payments.pay(r, p);
    }
}
