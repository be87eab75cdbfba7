/*
 * Maps a model to its id, which the picker list uses as each row's key.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.OModel

internal object ModelIdSelector : ((OModel) -> String) {
    override fun invoke(model: OModel): String = model.id
}
