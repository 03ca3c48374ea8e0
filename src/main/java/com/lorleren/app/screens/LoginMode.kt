/*
 * Names the two modes a login screen can be in.
 */
package com.lorleren.app.screens

enum class LoginMode {
    SIGN_IN,
    CREATE_ACCOUNT
}
