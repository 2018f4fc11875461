/*
 * Holds two strings with value equality; ContactRow reads the first as an account name and the
 * second as an account type.
 */
package account.model;

public class StringPair {

    private String first;
    private String second;

    /**
     * Unlike the setters, the constructor keeps null arguments as null.
     */
    public StringPair(String key, String value) {
        this.first = key;
        this.second = value;
    }

    public StringPair() {
        this("", "");
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }

    /**
     * Stores null as "" so equals never meets a null that came from a setter.
     */
    public void setFirst(String key) {
        this.first = key != null ? key : "";
    }

    public void setSecond(String value) {
        this.second = value != null ? value : "";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StringPair)) {
            return false;
        }

        StringPair other = (StringPair)obj;
        boolean equals = true;

        equals = equals && this.first.equals(other.first);
        equals = equals && this.second.equals(other.second);

        return equals;
    }

    /**
     * Combines both fields with the usual 17/31 scheme, treating null as 0, so equal pairs hash
     * equally.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + ((this.first != null) ? this.first.hashCode() : 0);
        result = 31 * result + ((this.second != null) ? this.second.hashCode() : 0);

        return result;
    }
}
