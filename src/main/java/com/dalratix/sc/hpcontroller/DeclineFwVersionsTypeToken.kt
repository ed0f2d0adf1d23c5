/*
 * Type token that lets Gson turn a JSON object into a Map<String, String>.
 */
package com.dalratix.sc.hpcontroller

import com.google.gson.reflect.TypeToken

class DeclineFwVersionsTypeToken : TypeToken<Map<String, String>>() {}
