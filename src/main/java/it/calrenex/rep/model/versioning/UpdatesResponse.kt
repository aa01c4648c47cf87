/*
 * Holds the list of Update entries read from JSON. The overridden members only delegate to
 * ArrayList. availableUpdates builds a new filtered list and leaves this one unchanged.
 */
package it.calrenex.rep.model.versioning

import java.io.Serializable
import java.util.ArrayList

class UpdatesResponse : ArrayList<Update>(), Serializable {

    override fun contains(element: Update): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(element: Update): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: Update): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: Update): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): Update {
        return super.removeAt(index)
    }

    /**
     * Keeps entries whose targets include the bundle string. An entry for that same bundle is kept
     * only if its version is an integer above 241, so "242" stays and "241" is dropped. A
     * non-numeric version throws NumberFormatException out of this getter.
     */
    val availableUpdates:ArrayList<Update> get(){

        val filteredList : ArrayList<Update> = ArrayList()

        for(update in this){

            // Skips null elements that deserialization may leave despite the non-null type.
            update?.let{

                if(it.targets.contains("it.elemedia.calrenex.it.android")){

                    // updates of this app itself only count when newer than 241
                    if(it.bundleId == "it.elemedia.calrenex.it.android") {
                        if(Integer.parseInt(it.version) > 241) {
                            filteredList.add(it)
                        }
                    }
                    else{
                        filteredList.add(it)
                    }

                }

            }

        }

        return filteredList

    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
