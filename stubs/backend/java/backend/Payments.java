package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.json;
import static backend.Backend.refuse;

/**
 * Merchants and schools (lists, details, charges), student verification, wallet payments to
 * merchants, schools and donees, phone validation, data bundles, airtime and data purchases,
 * and the user's tap2pay payment history.
 */
final class Payments {

    private Payments() {
    }

    static void register() {
        Backend.route("GET", "collections_production/apiusers", r -> merchants(r.query.getOrDefault("is_school", "false")));
        Backend.route("GET", "merchant/details/*", r -> new JSONArray().put(details(Store.account(r.tail))));
        Backend.route("GET", "merchant_pro/details/*", r -> new JSONArray().put(proDetails(Store.account(r.tail))));
        Backend.route("POST", "school/verify_student_id/*", Payments::verifyStudent);
        Backend.route("POST", "school_fees_charge", r -> json("ref_id", r.text("ref_id"), "amount", r.amount("amount"),
                "charge", schoolFeesCharge(r.amount("amount"))));
        for (String kind : new String[]{"", "_school", "_qr", "_donate"}) {
            Backend.route("POST", "collections_wallet/merchant_requests_wallet" + kind + "/*", r -> walletPayment(r, kind));
        }
        Backend.route("POST", "interswitch_api/validate_phonenumber", Payments::validatePhone);
        Backend.route("GET", "get-data-bundles/*", r -> {
            JSONArray bundles = Store.list("data_bundles");
            JSONArray found = new JSONArray();
            for (int i = 0; i < bundles.length(); i++) {
                if (Store.text(bundles.getJSONObject(i), "network").equalsIgnoreCase(r.tail)) {
                    found.put(bundles.getJSONObject(i));
                }
            }
            return found;
        });
        Backend.route("GET", "collections_production/airtime_data_items", r -> Store.list("airtime_data_items"));
        Backend.route("POST", "collections_production/merchant_mobile_requests_airtime_v2_all", Payments::airtime);
        Backend.route("POST", "collections_production/merchant_mobile_requests_airtime", Payments::airtime);
        Backend.route("POST", "collections_production/merchant_mobile_requests_data_v2_all", Payments::data);
        Backend.route("GET", "collections_production/merchant_mobile_requests/*", Payments::paymentsTo);
        Backend.route("GET", "collections_tap2pay_production/user_payments",
                r -> Store.rows(p -> p.payer == r.user && p.channel.equals("tap2pay")));
    }

    /** The user's tap2pay payments to the merchant the path names. */
    static Object paymentsTo(Backend.Request r) throws JSONException {
        Store.Account merchant = Store.account(r.tail);
        return Store.rows(p -> p.payer == r.user && p.payee == merchant && p.channel.equals("tap2pay"));
    }

    /** The merchants customers can pay (billers excluded): only schools (is_school=true), only the others (false), or all (null). */
    static JSONArray merchants(String isSchool) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Store.Account m : Store.accounts.values()) {
            if (m.is("is_business") && !Store.isBiller(m)
                    && (isSchool == null || isSchool.isEmpty() || Boolean.parseBoolean(isSchool) == m.is("is_school"))) {
                rows.put(json("created_by", String.valueOf(m.id), "ref_id", String.valueOf(m.id),
                        "collection_subscription_key", "CK" + m.id, "business_name", m.name(), "callback_host", m.name(),
                        "business_location", m.text("business_location"), "is_school", m.is("is_school"),
                        "is_semi_production", m.is("is_semi_production"),
                        "publication_date", Store.STAMP.format(m.joined)));
            }
        }
        return rows;
    }

    private static JSONObject details(Store.Account m) throws JSONException {
        return json("id", m.id, "business_name", m.name(), "business_location", m.text("business_location"),
                "is_business", m.is("is_business"), "is_school", m.is("is_school"), "is_donee", m.is("is_donee"));
    }

    private static JSONObject proDetails(Store.Account m) throws JSONException {
        return json("id", m.id, "business_name", m.name(), "merchant_premium", m.is("merchant_premium"),
                "merchant_premium_incoming_rate", m.text("merchant_premium_incoming_rate").isEmpty() ? "0" : m.text("merchant_premium_incoming_rate"),
                "merchant_charged", m.is("merchant_charged"), "veldevik_wallet_charged", m.is("veldevik_wallet_charged"),
                "airtime_cashback", m.is("airtime_cashback"),
                "airtime_cashback_rate", m.text("airtime_cashback_rate").isEmpty() ? "0" : m.text("airtime_cashback_rate"));
    }

    private static JSONArray students(Store.Account school) {
        JSONArray students = school.info.optJSONArray("students");
        return students == null ? new JSONArray() : students;
    }

    /** What the payments so far have paid for a student at a school. */
    private static long received(Store.Account school, String code) {
        long sum = 0;
        for (Store.Payment p : Store.payments) {
            sum += p.payee == school && Store.text(p.body, "student_id").equalsIgnoreCase(code) ? p.amount : 0;
        }
        return sum;
    }

    private static Object verifyStudent(Backend.Request r) throws JSONException {
        Store.Account school = Store.account(r.tail);
        String code = r.text("student_code");
        JSONObject student = Store.find(students(school), "student_code", code);
        if (student == null) {
            return new Backend.Reply(404, json("status", "error", "message", "No student with code " + code + " in " + school.name()));
        }
        long expected = student.optLong("expected_income");
        long received = received(school, Store.text(student, "student_code"));
        return json("status", "success", "data", json("student_code", Store.text(student, "student_code"),
                "student_name", Store.text(student, "student_name"), "student_class", Store.text(student, "student_class"),
                "student_image", student.isNull("student_image") ? JSONObject.NULL : Store.text(student, "student_image"),
                "school_term", Store.text(student, "school_term"), "school_year", Store.text(student, "school_year"),
                "expected_income", expected, "received_income", received, "balance_income", expected - received));
    }

    /** The charge on school fees paid through the school-fees screen (catalogue "school_fees_charge_rate"). */
    private static long schoolFeesCharge(long amount) {
        return Store.rated(Store.text(Store.catalogue, "school_fees_charge_rate"), amount, true);
    }

    /** Pays a merchant (""), school ("_school"), QR merchant ("_qr") or donee ("_donate") from the wallet. */
    private static Object walletPayment(Backend.Request r, String kind) throws JSONException {
        Store.Account payee = Store.account(r.tail);
        boolean fits = kind.equals("_donate") ? payee.is("is_donee")
                : payee.is("is_business") && !Store.isBiller(payee) && (!kind.equals("_school") || payee.is("is_school"));
        if (!fits) {
            throw refuse(404, "ref_id", r.text("ref_id"), "status", "error", "detail", "No such merchant: " + r.tail);
        }
        long amount = r.amount("amount");
        long charge = kind.equals("_donate") ? 0
                : kind.equals("_school") ? (Store.payerCharged(payee) ? schoolFeesCharge(amount) : 0)
                : Store.merchantCharge(payee, amount);
        String channel = kind.equals("_qr") ? "scan2pay" : kind.equals("_donate") ? "donate" : "tap2pay";
        boolean wallet = !r.text("wallet_charge").equals("0");
        return pay(r, new Store.Payment(channel, r.user, payee, amount, charge, wallet, r.body));
    }

    /**
     * Settles a payment and answers as the payment screens read it: the ref_id sent, and
     * "status" "success" (with the payment's row) or "failed" (status 400). A payment to a school
     * must name one of its students; its row then carries the student and the balance left.
     */
    static Object pay(Backend.Request r, Store.Payment p) throws JSONException {
        JSONObject student = null;
        if (p.payee != null && p.payee.is("is_school")) {
            student = Store.find(students(p.payee), "student_code", r.text("student_id"));
            if (student == null) {
                throw refuse(404, "ref_id", r.text("ref_id"), "status", "error",
                        "detail", "No student with code " + r.text("student_id") + " in " + p.payee.name());
            }
        }
        if (!Store.settle(p)) {
            return new Backend.Reply(400, json("ref_id", r.text("ref_id"), "status", "failed",
                    "detail", p.wallet ? "Insufficient wallet balance" : "Insufficient mobile money balance"));
        }
        if (student != null) {
            String code = Store.text(student, "student_code");
            for (String key : new String[]{"student_name", "student_class", "school_term", "school_year"}) {
                p.extra.put(key, Store.text(student, key));
            }
            p.extra.put("student_code", code).put("school_name", p.payee.name()).put("student_amount_paid", p.amount)
                    .put("phone_number", p.partyId())
                    .put("student_outstanding_balance", student.optLong("expected_income") - received(p.payee, code));
        }
        return p.row();
    }

    /** Checks a phone number's network and names its owner when registered ("-----" otherwise). */
    private static Object validatePhone(Backend.Request r) throws JSONException {
        String number = Store.msisdn(r.required("phone_number"));
        JSONObject network = number.length() == 12 && number.startsWith("256") ? network("0" + number.substring(3, 5)) : null;
        if (network == null) {
            return new Backend.Reply(400, json("response", "error", "message", "Unsupported phone number " + r.text("phone_number")));
        }
        Store.Account owner = Store.byPhone(number);
        String ref = Store.validated(json("kind", "phone", "customerId", "+" + number, "network", Store.text(network, "name"),
                "paymentItem", Store.text(network, "airtime_item")));
        return json("response", "success", "message", json("paymentItem", Store.text(network, "airtime_item"),
                "customerId", "+" + number, "customerName", owner == null ? "-----" : owner.name(),
                "network", Store.text(network, "name"), "transactionRef", ref));
    }

    private static JSONObject network(String prefix) throws JSONException {
        JSONArray networks = Store.list("networks");
        for (int i = 0; i < networks.length(); i++) {
            JSONArray prefixes = networks.getJSONObject(i).getJSONArray("prefixes");
            for (int j = 0; j < prefixes.length(); j++) {
                if (prefixes.getString(j).equals(prefix)) {
                    return networks.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** Airtime for a validated number: debits the wallet, pays the cash back of the airtime biller. */
    private static Object airtime(Backend.Request r) throws JSONException {
        JSONObject number = Store.validation(r, "phone");
        Store.Account biller = Store.biller("airtime");
        long amount = r.amount("amount");
        Store.Payment p = new Store.Payment("bill", r.user, biller, amount, 0, true, r.body);
        p.cashBack = Store.cashBack(biller, amount);
        Bills.describe(r, p, Store.text(number, "paymentItem"), Store.text(number, "customerId"), "");
        return pay(r, p);
    }

    /** A data bundle (by interswitch_code, at its catalogue price) for a validated number. */
    private static Object data(Backend.Request r) throws JSONException {
        JSONObject number = Store.validation(r, "phone");
        JSONObject bundle = Store.find(Store.list("data_bundles"), "interswitch_code", r.required("interswitch_code"));
        if (bundle == null) {
            throw refuse(404, "ref_id", r.text("ref_id"), "status", "error", "detail", "Unknown data bundle " + r.text("interswitch_code"));
        }
        Store.Account biller = Store.biller("data");
        long amount = bundle.getLong("amount");
        Store.Payment p = new Store.Payment("bill", r.user, biller, amount, 0, true, r.body);
        p.cashBack = Store.cashBack(biller, amount);
        Bills.describe(r, p, Store.text(bundle, "network") + " Data " + Store.text(bundle, "data_volume") + " "
                + Store.text(bundle, "frequency"), Store.text(number, "customerId"), "");
        return pay(r, p);
    }
}
