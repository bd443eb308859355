/* Stand-in for the ENOVIA host (stubs/): a knowledge instance, the facts of a business rule. */
package com.dassault_systemes.knowledge_itfs;

public interface IKweInstance
{
}
