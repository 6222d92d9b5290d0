package ludo.game.core

import com.rr.ludoclassical.R

/** The layout ids under the name the screens use. */
typealias ViewIds = R.id
