/*
 * Carries an event's source, argument and string type, set once by the constructor and read back
 * through getters.
 */
package org.galreto.jade;

public class JadeEvent {
    Object arg;
    Object source;
    String type;

    public JadeEvent( Object source, Object arg, String type ){
        this.source = source;
        this.arg = arg;
        this.type = type;
    }

    public String toString(){
        return "JadeEvent@" +source+ "[" +type+ "," +arg+ "]";
    }

    public Object getSource(){
        return source;
    }

    public Object getArgument(){
        return arg;
    }

    public String getType(){
        return type;
    }

    public boolean isType( String t ){
        // Throws NullPointerException if the event was built with a null type.
        return type.equals(t);
    }

}
