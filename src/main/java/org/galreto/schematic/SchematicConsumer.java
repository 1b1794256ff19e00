package org.galreto.schematic;

//
// ----- interface SchematicConsumer
//
//  Implemented by the consumer classes registered with
//  SchematicAspect.addConsumer, which are called from
//  SchematicAspect.actionPerformed
//
public interface SchematicConsumer {

    /**
     * Called on a fresh instance for each button press, with that button's tooltip.
     */
    public void consumerRequest(SchematicAspect schem,String tooltip);
}
