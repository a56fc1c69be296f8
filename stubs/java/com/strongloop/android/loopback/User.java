/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. The built-in user's own fields.
 */
package com.strongloop.android.loopback;

public class User extends Model {

    private String realm;
    private String email;
    private String password;
    private Boolean emailVerified;
    private String status;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
