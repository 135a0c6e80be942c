package go.minerel.gojni;

public final class R {

	private R() {
	}
}
