package backend;

import org.json.JSONArray;
import org.json.JSONException;

import static backend.Backend.json;

/** QR (scan to pay) mobile-money payments and the user's scan payments; donees and the user's donations. */
final class Scan {

    private Scan() {
    }

    static void register() {
        Backend.route("POST", "collections_production/merchant_qr_requests_new/*",
                r -> Business.collect(r, merchant(r.tail), "scan2pay"));
        Backend.route("GET", "collections_production/merchant_qr_requests/*", Scan::scanPayments);
        Backend.route("GET", "collections_production_donee/apiusers", r -> donees());
        Backend.route("GET", "collections_production_donee/merchant_mobile_requests/*", r -> {
            Store.Account donee = Store.account(r.tail);
            return Store.rows(p -> p.payer == r.user && p.payee == donee && p.channel.equals("donate"));
        });
        Backend.route("GET", "collections_production_donee/user_payments",
                r -> Store.rows(p -> p.payer == r.user && p.channel.equals("donate")));
        Backend.route("GET", "collections_production_donee/user_payments_summary", r -> Store.summary(
                p -> p.payer == r.user && p.channel.equals("donate"),
                "collect_today", "collect_weekly", "collect_monthly", "all_collections"));
    }

    /** The merchant a QR code names; billers and unknown ids are refused. */
    static Store.Account merchant(String id) throws JSONException {
        Store.Account merchant = Store.account(id);
        if (!merchant.is("is_business") || Store.isBiller(merchant)) {
            throw Backend.refuse(404, "detail", "No such merchant: " + id);
        }
        return merchant;
    }

    /** The user's scan payments; the id names one merchant, or any other number (the app sends 99999999) all of them. */
    static Object scanPayments(Backend.Request r) throws JSONException {
        Store.Account merchant = r.tail.matches("\\d{1,9}") ? Store.accounts.get(Integer.valueOf(r.tail)) : null;
        return Store.rows(p -> p.payer == r.user && p.channel.equals("scan2pay") && (merchant == null || p.payee == merchant));
    }

    private static JSONArray donees() throws JSONException {
        JSONArray rows = new JSONArray();
        for (Store.Account d : Store.accounts.values()) {
            if (d.is("is_donee")) {
                long raised = 0;
                for (Store.Payment p : Store.payments) {
                    raised += p.payee == d && p.channel.equals("donate") ? p.amount : 0;
                }
                rows.put(json("created_by", String.valueOf(d.id), "provider_callback_host", d.name(),
                        "donee_title", d.text("donee_title"), "donee_goal", d.text("donee_goal"),
                        "donee_location", d.text("donee_location"), "donee_contact", d.text("donee_contact"),
                        "donee_goal_amount", d.info.optLong("donee_goal_amount"), "donee_goal_current", raised,
                        "is_semi_production", d.is("is_semi_production"),
                        "publication_date", Store.STAMP.format(d.joined), "donee_due_date", d.text("donee_due_date")));
            }
        }
        return rows;
    }
}
