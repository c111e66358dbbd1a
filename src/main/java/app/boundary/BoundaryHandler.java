/*
 * Declares a one-method contract mapping each BoundaryRequest to a BoundaryResult.
 */
package app.boundary;

import com.c0x12c.boundary.BoundaryResult;

public interface BoundaryHandler {

    BoundaryResult handle(BoundaryRequest request);
}
