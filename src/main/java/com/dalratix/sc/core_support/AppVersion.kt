/*
 * Parses dotted version text into four nullable integer parts and compares versions one part at a
 * time. The init block fills only as many parts as the text has. Text with fewer than four parts,
 * or with five or more, leaves some or all parts null, so isValid is false. compare returns null
 * for a non-AppVersion or an invalid side. equals reads that null as unequal, but compareTo reads
 * it as 0.
 */
package com.dalratix.sc.core_support

class AppVersion(versionText: String) : Comparable<AppVersion> {
    companion object {
        /**
         * An empty part counts as 0, so "1..7.23" gives minor 0. A non-numeric part such as "x"
         * gives null.
         */
        private fun parseVersionPart(part: String): Int? = if (part.isEmpty())
                0
            else
                part.toIntOrNull()
    }

    private val major: Int?
    private val minor: Int?
    private val fix: Int?
    private val code: Int?

    constructor() : this("1.6.7.23")

    /*
        <version_string> := <major>.<minor>.<fix>.<code>
     */
    init {
        // All four parts start as null, so any part the text lacks stays null and makes isValid
        // false.
        var (major, minor, fix, code) = arrayOfNulls<Int?>(4)

        val parts = versionText.split('.')
        // Text with five or more parts is rejected whole, so "1.2.3.4.5" leaves all four null. An
        // empty text splits into one empty part, which gives major 0 with the rest null.
        if (parts.count() < 5 && parts.count() > 0) {
            major = parseVersionPart(parts[0])
            if (parts.count() > 1) {
                minor = parseVersionPart(parts[1])
                if (parts.count() > 2) {
                    fix = parseVersionPart(parts[2])
                    if (parts.count() > 3) {
                        // Uses the same empty-as-zero rule as parseVersionPart.
                        code = if (parts[3].isEmpty())
                            0
                        else
                            parts[3].toIntOrNull()
                    }
                }
            }
        }

        this.major = major
        this.minor = minor
        this.fix = fix
        this.code = code
    }

    val isValid: Boolean
        get() = (major != null) && (minor != null) && (fix != null) && (code != null)

    override fun toString(): String {
        val major = this.major?.toString() ?: "(null)"
        val minor = this.minor?.toString() ?: "(null)"
        val fix = this.fix?.toString() ?: "(null)"
        val code = this.code?.toString() ?: "(null)"

        return "$major.$minor.$fix.$code"
    }

    private fun compare(other: Any?): Int? {
        val rVersion = (other as? AppVersion) ?: return null
        if (!this.isValid || !rVersion.isValid) return null

        var diff = this.major!! - rVersion.major!!
        if (diff != 0)
            return diff
        diff = this.minor!! - rVersion.minor!!
        if (diff != 0)
            return diff
        diff = this.fix!! - rVersion.fix!!
        if (diff != 0)
            return diff
        return this.code!! - rVersion.code!!
    }

    override fun equals(other: Any?): Boolean {
        return (compare(other) ?: return false) == 0
    }

    override fun compareTo(other: AppVersion): Int {
        return compare(other) ?: 0
    }

    /**
     * fix is left out of the hash. Versions that differ only in fix share a hash, but equal
     * versions still get equal hashes.
     */
    override fun hashCode(): Int {
        return ((((this.major ?: 0) * 31) +
                (this.minor ?: 0)) * 31) +
                (this.code ?: 0)
    }
}
