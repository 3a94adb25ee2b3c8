/*
 * Holds a user's profile values in public mutable fields, with the picture and cover kept as Parse
 * files.
 */
package com.quaratec.profile;

import com.parse.ParseFile;

public class ProfileUser
{
    public String phone;
    public String address;
    public boolean privat;
    public String password;
    public String email;

    public String name;
    public String bio;
    public String userName;

    public ParseFile picture;
    public ParseFile cover;




    public ProfileUser()
    {
    }
}
