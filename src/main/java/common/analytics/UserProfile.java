/*
 * Plain holder of user details; boxed userId and age may be null, and subscribed starts true.
 */
package common.analytics;

public class UserProfile {

    public enum Gender {
        MALE,
        FEMALE
    }

    public String name;

    public String email;

    public Long userId;

    public Integer age;

    public Gender gender;

    public boolean optedOut;

    public boolean subscribed = true;
}
