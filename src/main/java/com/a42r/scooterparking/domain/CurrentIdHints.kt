package com.a42r.scooterparking.domain

/** Default source of the ID hints: the store's current contents, read on every use. */
internal object CurrentIdHints : () -> List<IdHint> {
    /**
     * Reads the store on every call, so hints changed between passes take effect on the next pass.
     */
    override fun invoke(): List<IdHint> = IdHints.current()
}
