// Stand-in for the maker's sign-in library: there are no sister apps here, so nothing is aligned.
package eu.taldevo.accesso

import android.content.Context

object ForzierePonte {
    @Suppress("UNUSED_PARAMETER")
    fun allineaDalleSorelle(ctx: Context) = Unit
}
