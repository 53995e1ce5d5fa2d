/*
 * Declares the choice between streaming a track and playing a downloaded copy.
 */
package com.mivomex.laguthomasarya;

/**
 * How the screens' tracks are played: streamed, or from a downloaded copy.
 */
public enum PlayerType
{
	STREAM,
	DOWNLOAD
}
