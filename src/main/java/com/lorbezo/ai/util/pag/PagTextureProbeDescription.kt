/*
 * Turns a texture probe point into its description text, in the form a joinToString transform
 * takes.
 */
package com.lorbezo.ai.util.pag

internal object PagTextureProbeDescription : Function1<NewDealPagUtil.PagTextureProbePoint, CharSequence> {
    override fun invoke(it: NewDealPagUtil.PagTextureProbePoint): CharSequence = it.description
}
