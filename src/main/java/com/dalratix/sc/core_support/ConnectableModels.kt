/*
 * Maps advertised Bluetooth device names to model information. It offers two lookups: an exact
 * device-name key, or a scan for an entry whose modelName matches.
 */
package com.dalratix.sc.core_support

import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.Models.ep_e30a
import com.dalratix.sc.core.headphone.Models.ep_e50a
import com.dalratix.sc.core.headphone.Models.ep_e70a
import com.dalratix.sc.core.headphone.Models.ep_es50a
import com.dalratix.sc.core.headphone.Models.tw_e3a
import com.dalratix.sc.core.headphone.Models.tw_e3b
import com.dalratix.sc.core.headphone.Models.tw_e3by
import com.dalratix.sc.core.headphone.Models.tw_e5a
import com.dalratix.sc.core.headphone.Models.tw_es5a
import com.dalratix.sc.core.headphone.Models.tw_e7a
import com.dalratix.sc.core.headphone.Models.yh_e500a
import com.dalratix.sc.core.headphone.Models.yh_e700a
import com.dalratix.sc.core.headphone.Models.yh_l700a

/**
 * The mapping is many-to-one. YH and HP names share one entry, and each R and L earbud name shares
 * its model's entry.
 */
private val connectableModels = mapOf<String, ModelInfomation>(
    // EP-E
    "Yamaha EP-E30A" to ep_e30a,
    "Yamaha EP-E50A" to ep_e50a,
    "Yamaha EP-E70A" to ep_e70a,
    "Yamaha EP-ES50A" to ep_es50a,
    // YH-E / HP-E / YH-L / HP-L
    "Yamaha YH-E500A" to yh_e500a,
    "Yamaha HP-E500A" to yh_e500a,
    "Yamaha YH-E700A" to yh_e700a,
    "Yamaha HP-E700A" to yh_e700a,
    "Yamaha YH-L700A" to yh_l700a,
    "Yamaha HP-L700A" to yh_l700a,
    // TW-E
    "Yamaha TW-E3A R" to tw_e3a,
    "Yamaha TW-E3A L" to tw_e3a,
    "Yamaha TW-E3B R" to tw_e3b,
    "Yamaha TW-E3B L" to tw_e3b,
    "Yamaha TW-E3BY R" to tw_e3by,
    "Yamaha TW-E3BY L" to tw_e3by,
    "Yamaha TW-E5A R" to tw_e5a,
    "Yamaha TW-E5A L" to tw_e5a,
    "Yamaha TW-ES5A R" to tw_es5a,
    "Yamaha TW-ES5A L" to tw_es5a,
    "Yamaha TW-E7A R" to tw_e7a,
    "Yamaha TW-E7A L" to tw_e7a,
)

/**
 * The key must match exactly, including case. An unknown name, or "", gives null.
 */
fun modelInfomationFromDeviceName(name: String): ModelInfomation? {
    return connectableModels[name]
}

fun modelInfomationFromModelName(name: String): ModelInfomation? {
    // A linear scan in declaration order that returns the first match. Repeated values point to
    // the same object, so which duplicate matches first does not change the result.
    for (it in connectableModels) {
        if (it.value.modelName == name)
            return it.value
    }
    return null
}
