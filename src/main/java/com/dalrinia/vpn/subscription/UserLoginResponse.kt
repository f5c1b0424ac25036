package com.dalrinia.vpn.subscription

/** Sign-in answers; [UserData] is the user part they carry (see [AuthResponse], [UserInfo]). */
interface UserLoginResponse {
    interface UserData
}
