package org.bradetia.binding.erm;

/**
 * A step of a Process carried out by a ProcessApplication.
 */
public interface ToolActivity extends Activity, ToolActivityTemplate
{
}
