/*
 * Supplies the three hooks of tap2paypdtnListActivity for schools: the apiusers request filtered
 * with is_school=true, tap2paypdtnBusinessDutiesSchool as the screen opened for a picked row, and
 * a two-line hint.
 */
package com.veldevik.veldevik.tap2paypdtn;

/**
 * Lists the schools that take fees (MainActivity's school pay tile). Tapping one opens
 * tap2paypdtnBusinessDutiesSchool for it; search text filters by name or location.
 */
public class tap2paypdtnListActivityschools extends tap2paypdtnListActivity {

    @Override
    protected String listPath() {
        return "collections_production/apiusers/?is_school=true";
    }

    @Override
    protected Class<?> dutiesScreen() {
        return tap2paypdtnBusinessDutiesSchool.class;
    }

    @Override
    protected String hint() {
        return "Tap on a \nschool to pay fees";
    }
}
