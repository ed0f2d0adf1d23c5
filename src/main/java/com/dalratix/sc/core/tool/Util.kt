/*
 * Debug name helpers giving the class name, or the class name plus a hexadecimal identity hash,
 * with "null" for null.
 */
package com.dalratix.sc.core.tool

val Any?.CLASS_NAME: String
	get() {
		return this?.javaClass?.name?:"null"
	}

val Any?.INSTANCE_NAME: String
	get() {
		if (this == null) {
			return "null"
		}
		return "${this.CLASS_NAME}/${System.identityHashCode(this).toString(16)}"
	}
