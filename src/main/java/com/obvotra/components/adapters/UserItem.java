package com.obvotra.components.adapters;

/**
 * A row of the drawer's user spinner (UserSpinnerAdapter): an account's icon, name and e-mail.
 */
public class UserItem {

    private int iconResId;
    private String name;
    private String email;

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
