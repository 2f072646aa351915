/*
 * Names the player kinds. STREAM is the only constant, so every lookup resolves to it.
 */
package com.mivorio.dev844351.app1016293;

/**
 * The kind of player the screens drive. STREAM is AudioService, which plays assets, local files
 * and URLs through MediaPlayer; its ordinal is the PLAYER_TYPE extra the screens send (0).
 */
public enum PlayerType {
	STREAM
}
