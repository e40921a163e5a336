package ua.lorletor.kassir;

public final class Config {
	/**
	 * Null until assigned, so readers must check before use.
	 */
	public static KassirMainActivity globContext = null;//для остальных активностей
    
}//конец класса Config
