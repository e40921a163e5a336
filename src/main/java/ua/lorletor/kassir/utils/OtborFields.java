package ua.lorletor.kassir.utils;

/**
 * One row of the report filter: its caption, the text shown and the code returned.
 */
public class OtborFields {

	private final String name;
	private String value_str;
	private String value_code;

	public OtborFields(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue_str() {
		return value_str;
	}

	public void setValue_str(String value_str) {
		this.value_str = value_str;
	}

	public String getValue_code() {
		return value_code;
	}

	public void setValue_code(String value_code) {
		this.value_code = value_code;
	}
}
