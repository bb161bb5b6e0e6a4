package com.linkedin.container.ic.impl;

/**
 * @deprecated Use com.linkedin.container.ic.api.ICFinderAware instead; this interface only extends it.
 */
@Deprecated
public interface ICFinderAware extends com.linkedin.container.ic.api.ICFinderAware {
}
