package com.mivorio.dev633959.app874269;

/**
 * How the service plays a track. STREAM comes first: the PLAYER_TYPE extra 0 stands for it.
 */
public enum PlayerType {
	STREAM
}
