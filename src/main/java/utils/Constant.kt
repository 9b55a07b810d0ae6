/*
 * Groups compile-time string constants: three API base addresses, a contact page and a privacy
 * policy address, and many short key strings that other code reads and writes data under.
 */
package utils

class Constant {

    companion object {

        //default api link
        const val BASE_API_LINK = "https://bookstore.vendor.example/api/"
        const val BASE_API_TEST_LINK = "https://bookstoretest.vendor.example/api/"
        const val BASE_API_DEV_LINK = "https://bookstoredev.vendor.example/api/"

        const val CONTACT_US_LINK = "https://company.example/contact.html"

        const val privacy_policy_link = "https://bookstore.vendor.example/PrivacyPolicy"

        /**
         * These are const values that are inlined into each place that uses them, so changing one
         * changes the text at every use only after that code is recompiled.
         */
        const val key_username = "username"
        const val key_firstname = "firstName"
        const val key_middlename = "middleName"
        const val key_lastname = "lastName"
        const val key_email = "email"
        const val key_book_id = "book_id"
        const val key_userid = "user_id"
        const val key_gender = "gender"
        const val key_birthdate = "birthdate"
        const val key_token = "token"
        const val key_password = "password"
        const val key_device_name = "device_name"
        const val key_device_os = "device_os"
        const val key_os_version = "os_version"
        const val key_device_identifier = "device_identifier"
        const val key_version = "version"
        /**
         * key_pushid and pushid hold the same text, so wherever both are used as the same kind of
         * key they refer to the same entry.
         */
        const val key_pushid = "push_id"
        const val default_language = "default_language"
        const val key_coupon = "coupon"
        const val android = "android"
        const val key_push_enabled = "isPushEnabled"
        const val data_username = "data_username"
        const val data_user = "data_user"
        const val data_books = "data_books"
        const val is_logged_in = "is_logged_in"
        const val is_session_expired = "is_session_expired"
        const val pushid = "push_id"
        const val data_push_enabled = "data_push_enabled"
        const val data_parental_control = "data_parental_control"
        const val key_parent_username = "parent_username"
        const val key_parent_password = "parent_password"
        const val debug = "debug"
        const val key_logged_in_password = "logged_in_userpassword"
        const val key_is_parental_control_enabled = "is_parental_control_enabled"
        const val key_is_signout_enabled = "is_signout_enabled"
    }
}
