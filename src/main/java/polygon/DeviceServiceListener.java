/*
 * Callbacks DeviceService sends when a truck or target is added or updated; DeviceService as shown
 * calls neither remove method.
 */
package polygon;

import bo.Target;
import bo.Truck;

public interface DeviceServiceListener {
    public void deviceServiceDidAddTarget(Target newTarget);
    public void deviceServiceDidAddTruck(Truck newTruck);
    
    public void deviceServiceDidUpdateTarget(Target updatedTarget);
    public void deviceServiceDidUpdateTruck(Truck updatedTruck);
    
    public void deviceServiceDidRemoveTarget(Target removedTarget);
    public void deviceServiceDidRemoveTruck(Truck removedTruck);
}
