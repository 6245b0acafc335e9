/*
 * Groups fixed values under one object: service and SDK credentials, a bucket name, a page size
 * and a set of short string names for user and session fields. Each is a const val, so Kotlin
 * copies the value into every place that uses it at compile time, and code that reads these must
 * be rebuilt after any change here.
 */
package com.lantenex.jxycdriver.callback

object Constants {
    const val UNKNOWN_ADDRESS = "未知位置"
    const val PRIVACY_POLICIES = "privacyPolicies"

    const val APP_ID = "YOUR_APP_ID"
    const val SDK_KEY = "YOUR_SDK_KEY"
    const val SDK_SECRET = "YOUR_SDK_SECRET"

    const val PAGE_SIZE = 20

    const val BUCKET_NAME = "wangyueche"
    const val OSS_AK = "YOUR_OSS_ACCESS_KEY_ID"
    const val OSS_AKS = "YOUR_OSS_ACCESS_KEY_SECRET"


    const val UMENG_KEY = "YOUR_UMENG_KEY"

    const val WX_APP_ID = "YOUR_WX_APP_ID"
    const val WX_SECRET = "YOUR_WX_SECRET"

    const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    const val QQ_SECRET = "YOUR_QQ_SECRET"

    const val SINA_APP_ID = "YOUR_SINA_APP_ID"
    const val SINA_SECRET = "YOUR_SINA_SECRET"

    /**
     * Held as a string, not a number, so any check against it must compare text.
     */
    const val LOGOUT = "20"
    const val TOKEN = "user_token"
    const val RANDOM_KEY = "random_key"
    const val EM_ACCOUNT = "easeMobAccount"
    const val EM_PWD = "easeMobPWD"
    const val USER_ID = "userId"
    const val USER_HEAD = "userHead"
    const val USER_NICK = "userNick"
    const val USER_PHONE = "userPhone"
    const val USER_PHONE_CODE = "userPhoneCode"
    const val USER_FACE_URL = "userFaceUrl"
    const val USER_TYPE = "userType"
    const val USER_MODULE = "userModule"
    const val REAL_NAME = "realName"
    const val ID_CARD = "idCard"
    const val BANK_CARD = "bankCard"
    const val BANK_NAME = "bankName"
    const val BANK_CARD_USER_NAME = "bankCardUserName"
    const val A_MAP_TRACK = "aMapTrack"
}
