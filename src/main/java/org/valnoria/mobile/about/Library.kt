package org.valnoria.mobile.about

import java.io.Serializable

class Library : Serializable, Comparable<Library> {

    val name: String

    val copyright: String

    val license: License?

    val licenseName: String?

    val licenseAssetName: String?

    constructor(name: String, copyright: String, license: License) {
        this.name = name
        this.copyright = copyright
        this.license = license
        this.licenseName = null
        this.licenseAssetName = null
    }

    constructor(name: String, copyright: String, licenseName: String, licenseAssetName: String) {
        this.name = name
        this.copyright = copyright
        this.license = null
        this.licenseName = licenseName
        this.licenseAssetName = licenseAssetName
    }

    /**
     * Uses plain String ordering, which is case-sensitive: "Zeta" sorts before "alpha".
     */
    override fun compareTo(other: Library): Int {
        return name.compareTo(other.name)
    }

}
