/**
 * What MenuScreen hands to the online client (Animator) as its listener. MenuScreen's callbacks
 * (onCodeReceived, onListReceived, onRedeemed, ...) are all static, so no instance method could
 * implement one: this is a marker interface, and the client calls MenuScreen.onX(..) directly.
 */
public interface GameListener
{
}
