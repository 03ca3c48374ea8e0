/*
 * Names the two screens of the login flow, with no data.
 */
package com.lorleren.app

enum class LoginActivityScreen {
    LOGIN,
    FORGOT_PASSWORD
}
