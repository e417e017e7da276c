package org.bradetia.binding.erm;

/**
 * A step of a Process repeating its body.
 */
public interface LoopActivity extends Activity, LoopActivityTemplate
{
}
