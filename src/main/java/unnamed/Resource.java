package unnamed;

/**
 * Base of the entries kept by the resource loader. It holds nothing that its callers use.
 */
public abstract class Resource {
}
