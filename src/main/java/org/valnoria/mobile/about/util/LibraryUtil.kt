/*
 * Merges the app's common libraries, each converted through getLibrary, with the custom libraries
 * into one sorted list.
 */
package org.valnoria.mobile.about.util

import android.app.Application
import org.valnoria.mobile.about.CommonLibrary
import org.valnoria.mobile.about.Library

class LibraryUtil(val application: Application) {

    fun getLibraries(commonLibraries: List<CommonLibrary>, customLibraries: List<Library>): List<Library> {
        return ArrayList<Library>().run libraries@{
            // the set drops duplicate common libraries while keeping their order
            LinkedHashSet<CommonLibrary>().run {
                addAll(commonLibraries)
                forEach { lib ->
                    this@libraries.add(lib.getLibrary(application))
                }
            }

            // Custom libraries are appended without deduplication, and sort() then orders the
            // whole list by Library's natural ordering.
            addAll(customLibraries)
            sort()
            this
        }
    }

}
