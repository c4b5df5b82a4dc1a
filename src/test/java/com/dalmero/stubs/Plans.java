// Test code only: the one switch that gives an account of the account stand-in (stubs/) a Pro plan.
package com.dalmero.stubs;

public final class Plans {
    /** Gives the account a current Pro plan, or back the free one. */
    public static void setPro(String email, boolean on) throws Exception {
        synchronized (Account.class) {
            Account.load();
            String owner = Account.byEmail(email).getString("owner");
            if (on) Account.pro.add(owner); else Account.pro.remove(owner);
        }
    }
}
