// Stand-in for a back end Spring configuration that the calculation configuration imports; the module uses none of its beans.
package com.torneno.ag;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AgSpringConfig {
}
